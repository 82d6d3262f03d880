package com.obtaro.g_tuner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic tree structure.
 */
class Tree {
    
    /**
     * Generic predicate interface, which is useful with the find operation.
     * @param <T>
     */
    interface NodePredicate<T> {
        boolean matches(Node<T> node);
    }
    
    /**
     * Creates a root node of a tree.
     */
    static <T> Node<T> createRoot() {
        
        // A root has no parent, so getParent() returns null, and it is visible.
        return new Node<>(null, null, true);
        
    }
    
    /**
     * Node of a tree.
     * @param <T>
     */
    static class Node<T> {
        
        /**
         * Children list.
         */
        private final List<Node<T>> children;
        
        /**
         * Held weakly, so a child never keeps its parent alive; getParent() can return null once
         * the parent is no longer reachable elsewhere.
         */
        private final WeakReference<Node<T>> parent;
        T value;
        private boolean visible;
        
        Node(Node<T> parent, T value, boolean visible){
            
            this.children = new ArrayList<>();
            this.parent = new WeakReference(parent);
            this.visible = visible;
            this.value = value;
            
        }
        
        /**
         * Adds a new child node.
         * @param index insert the new node at this position.
         * @param value assign this value to the new node.
         * @return the new child node.
         */
        Node<T> addChild(int index, T value) {
            
            // New children always start visible.
            Node<T> newChild = new Node<>(this, value, true);
            // index must lie within 0..size of the children list, or ArrayList throws
            // IndexOutOfBoundsException.
            this.children.add(index, newChild);
            
            return newChild;
            
        }
        
        /**
         * Finds a node that matches the predicate in the descendants of this node.
         * Searches this sub tree to the specified depth limit, including this node's children.
         * If the depth is 1, this node's children are examined.
         *
         * If the depth is zero, nothing is searched and null is returned immediately.
         * If the depth is -1, the search is unlimited.
         * @param depth maximum depth of the search.
         * @param predicate predicate for matching a node.
         * @return a found node, or null if not found.
         */
        Node<T> findDescendant(int depth, NodePredicate<T> predicate) {
            
            // A negative depth only moves further from zero when decremented, so it never stops
            // the search.
            if(depth == 0){ return null; }
            // Depth search
            for(Node<T> n : this.children){
                // Pre-order: a child is tested before its own subtree, and a whole earlier subtree
                // before later siblings. Visibility is ignored here.
                if( predicate.matches(n) ){ return n; }
                // Recursive search
                n = n.findDescendant(depth - 1, predicate);
                if(n != null){ return n; }
            }
            return null;
            
        }
        
        /**
         * Gets a child node at the specified index.
         * The index points to a position in an array of all child nodes and their descendants,
         * and not just immediate children.
         * @param index index (0 is first child).
         * @param depth the maximum depth of search. Zero returns null.
         * @param includeInvisibleNodes if true, all nodes are searched regardless of visibility.
         * Inside invisible parent nodes, several nodes can have the same index, which can be difficult to handle.
         * The function does not confirm, if only a single node is returned for duplicate indices,
         * if invisible nodes are included (NOT default).
         * @return child at the specified index. Can be null.
         */
        Node<T> getChildAt(int index, int depth, boolean includeInvisibleNodes) {
            
            if(depth == 0){ return null; }
            // Depth search
            int i = 0;
            // Indices run in pre-order over the flattened subtree. With children A (holding A1,
            // A2) and B: A=0, A1=1, A2=2, B=3. A negative index never matches, since i only grows.
            for(Node<T> n : this.children){
                // Checks, if the node is visible.
                if(!(includeInvisibleNodes || n.isVisible())){
                    // An invisible node is skipped together with its whole subtree, which takes no
                    // indices.
                    continue;
                }
                // Returns the node with the index.
                if(i == index){ return n; }
                ++i;
                final int subDepth = depth - 1;
                // Recursive search
                Node<T> child =
                    n.getChildAt(index - i, subDepth, includeInvisibleNodes);
                if( child != null ){ return child; }
                // Skips the indices taken by n's subtree; for index 3 above, A adds 2, so B is
                // matched at i = 3.
                i += n.countDescendants(subDepth, includeInvisibleNodes);
            }
            return null;
            
        }
        
        /**
         * Gets a node that matches the specified predicate with an assertion.
         * This works like {@link #findDescendant(int, NodePredicate)}, but it throws an exception
         * on not found.
         * This is therefore more strict.
         * @param depth maximum search depth, which can be infinity (-1).
         * Uses the same rules as {@link #findDescendant(int, NodePredicate)}.
         * @param predicate predicate for matching a node.
         * @return a found node (never null).
         * @throws AssertionError thrown when a node cannot be found.
         */
        Node<T> requireDescendant(int depth, NodePredicate<T> predicate){
            final Node<T> node = findDescendant(depth, predicate);
            if(node == null){
                throw new AssertionError("Node not found");
            }
            return node;
        }
        
        /**
         * Gets a child node at the specified position, with an assertion.
         * This works like {@link #getChildAt(int, int, boolean)}, but it throws an exception
         * on not found.
         * This is therefore more strict.
         * @param index index of the child in an array of all descendants.
         * Rules are the same as {@link #getChildAt(int, int, boolean)}.
         * @param depth maximum search depth, which can be infinity (-1).
         * Uses the same rules as {@link #getChildAt(int, int, boolean)}.
         * @param includeInvisibleNodes specifies the search mode for using invisible nodes.
         * Uses the same rules as {@link #getChildAt(int, int, boolean)}.
         * @return a found node (never null).
         * @throws AssertionError thrown when a node cannot be found.
         */
        Node<T> requireChildAt(int index, int depth, boolean includeInvisibleNodes){
            final Node<T> child = getChildAt(index, depth, includeInvisibleNodes);
            if(child == null){
                throw new AssertionError("Child not found at " + index);
            }
            return child;
        }
        
        /**
         * Gets the parent node.
         * @return the parent node, or null if not a child node.
         */
        Node<T> getParent(){
            // Null for a root, and also once the parent has been garbage collected.
            return this.parent.get();
        }
        
        /**
         * @return true if the node is visible.
         */
        boolean isVisible(){
            return this.visible;
        }
        
        /**
         * Removes a descendant from this node's sub tree.
         * This has no effect if the descendant is not inside this node.
         *
         * If the depth is 0, the descendant is not removed.
         * If the depth is 1, the direct child nodes are searched.
         * If the depth is negative, the search is unlimited.
         * @param descendant the descendant node to be removed.
         * @param depth maximum depth of the search.
         */
        void removeDescendant(Node<T> descendant, int depth) {
            
            if(depth == 0){ return; }
            // Node does not override equals(), so this removes by identity, and only the first
            // occurrence in this list. The search still continues below.
            this.children.remove(descendant);
            // Recursive search
            for(Node<T> child : this.children){
                child.removeDescendant(descendant, depth - 1);
            }
            
        }
        
        /**
         * @param visible marks the node as visible or not.
         */
        void setVisible(boolean visible){
            this.visible = visible;
        }
        
        /**
         * Moves a child that is between indices inclusively. Does nothing if fromIndex and toIndex are same.
         * @param fromIndex index of the child to be moved.
         * @param toIndex where the child is moved to.
         */
        void moveChild(int fromIndex, int toIndex){
            
            // toIndex counts positions after the removal: moving 0 to 2 in [A, B, C] gives [B, C,
            // A]. Both indices must lie within the list.
            if(fromIndex == toIndex){ return; }
            // Moves an element at a specified index.
            final Node<T> child = this.children.remove(fromIndex);
            this.children.add(toIndex, child);
            
        }
        
        /**
         * Finds the index (order) of a descendant, which matches a specified reference.
         * The position is the index of an array of all descendants,
         * and not just immediate children.
         * @param descendant node reference to search for.
         * @param depth maximum depth of the search. Zero finds nothing; negative is unlimited.
         * @param includeInvisibleNodes if true, all descendants are searched regardless of visibility.
         * @return index of the reference descendant. -1 is returned if the descendant was not found.
         */
        int indexOfDescendant(Node<T> descendant, int depth, boolean includeInvisibleNodes) {
            
            if(depth == 0){ return -1; }
            // Depth search
            int i = 0;
            // Uses the same pre-order numbering as getChildAt().
            for(Node<T> n : this.children){
                // Checks, if the node is visible.
                if(!(includeInvisibleNodes || n.isVisible())){
                    // A descendant that is invisible, or lies under an invisible node, yields -1
                    // unless invisible nodes are included.
                    continue;
                }
                // Check for a successful match.
                if(n == descendant){ return i; }
                ++i;
                final int subDepth = depth - 1;
                // Recursive search
                int grandIndex = n.indexOfDescendant(descendant, subDepth, includeInvisibleNodes);
                if(grandIndex >= 0){
                    return i + grandIndex;
                }
                i += n.countDescendants(subDepth, includeInvisibleNodes);
            }
            return -1;
            
        }
        
        /**
         * Counts the number of descendants (not only children) in a sub tree.
         * The depth is the depth of the parent. Counts should be 0 for depth of 0 (non-negative).
         * Counting starts at children, whose depth is 1, and so on.
         *
         * If the depth is 0, no node is counted, even if there are children.
         * If the depth is negative, the search is unlimited.
         * @param depth maximum depth of the search.
         * @param countInvisibleNodes if true, counts each invisible node as well.
         * @return number of nodes found in the search.
         */
        int countDescendants(int depth, boolean countInvisibleNodes) {
            
            // With A (holding A1, A2) and B as children, unlimited depth counts 4 and depth 1
            // counts 2.
            if(depth == 0){ return 0; }
            int count = 0;
            // Depth search
            for(Node<T> child : this.children){
                // Skips, if the child is not visible.
                if( !(countInvisibleNodes || child.isVisible()) ){
                    // An invisible child hides its whole subtree from the count.
                    continue;
                }
                ++count;
                // Counts up node's descendants recursively.
                count += child.countDescendants(depth - 1, countInvisibleNodes);
                
            }
            return count;
            
        }
        
        /**
         * Compares the number of all descendants with the number of visible descendants.
         * @return true if both counts are equal.
         */
        boolean isConsistent() {
            
            // Invisible nodes hide their subtrees from the second count, so the counts match only
            // when no node below this one is invisible.
            int allCount = countDescendants(-1, true);
            int visibleCount = countDescendants(-1, false);
            
            return allCount == visibleCount;
            
        }
        
    }
    
}
