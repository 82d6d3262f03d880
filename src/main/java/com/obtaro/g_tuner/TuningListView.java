/*
 * Shows instruments and their tunings as a two-level list in which tapping an instrument row
 * expands it or collapses it, and at most one instrument is tracked as expanded.
 * setTuningListListener must be called before any add, remove, update or scroll method, because it
 * creates the adapter and fills it from the listener. The adapter keeps instruments as root
 * children of a tree, with each instrument's tunings as that node's children, and hides tunings by
 * node visibility. Taps, popup menus, drags and swipes return to the host through
 * AdapterCallbacks, which forwards them to the TuningListListener. A snap helper aligns rows to
 * the top edge, and a drag helper is attached only when the list is editable.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.obtaro.g_tuner.TuningRegistry.Tuning;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Vertical RecyclerView whose behavior is set by the selectableList and editable XML attributes or
 * their setters, with content supplied by a TuningListListener.
 */
public final class TuningListView extends RecyclerView {
    /**
     * Null until setTuningListListener runs; the add, remove, update and scroll methods
     * dereference it.
     */
    private TuningAdapter adapter;
    /**
     * When false, no tuning is highlighted and tuning rows get no click listener.
     */
    private boolean selectable = false;
    /**
     * Read when a drag helper is attached and when row views are created, to show or hide the menu
     * buttons.
     */
    private boolean editable = false;
    /**
     * Host model and selection source; addTuning, addTuningAt and updateTuning dereference it.
     */
    private TuningListListener listener = null;
    /**
     * Kept so that a later setTuningListListener call can detach the previous helper before
     * attaching a new one.
     */
    private ItemTouchHelper touchHelper = null;

    public TuningListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * When attrs is null, readAttributes is skipped, so no layout manager, divider or snap helper
     * is installed here.
     */
    public TuningListView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        if (attrs != null) {
            readAttributes(attrs);
        }
    }

    private void readAttributes(AttributeSet attrs) {
        // The TypedArray is recycled straight after the two flags are read, so it must not be used
        // past this block.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.tuningListAttrs);
        selectable = ta.getBoolean(R.styleable.tuningListAttrs_selectableList, false);
        editable = ta.getBoolean(R.styleable.tuningListAttrs_editable, false);
        ta.recycle();

        // Tells RecyclerView that adapter changes never resize the view itself, so inserts and
        // removals skip a full relayout of the parent.
        setHasFixedSize(true);

        Context context = getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        // The divider takes the layout manager's orientation, which is vertical by default, so it
        // draws between rows.
        DividerItemDecoration divider = new DividerItemDecoration(context, layoutManager.getOrientation());

        Drawable dividerDrawable = ContextCompat.getDrawable(context, R.drawable.instrument_item_divider);
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
        }
        addItemDecoration(divider);

        // Snaps flings and drags so that a row's top edge lands on the top of the list.
        new TuningSnapHelper().attachToRecyclerView(this);
    }

    /**
     * Scrolls the least needed to show rows startPosition..endPosition, aligning either the start
     * row to the top or the end row to the bottom; if rows are not laid out yet it re-posts itself
     * every 10 ms, up to retryTimes more times.
     */
    private void scrollToRangeRetry(final int startPosition, final int endPosition,
            int retryTimes) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        if (firstVisiblePosition <= startPosition && endPosition <= lastVisiblePosition) {
            // Do nothing, if startPosition..endPosition is fully within
            // firstVisiblePosition..lastVisiblePosition.
            return;
        }

        // When the range is taller than the window and already covers it, any scroll would hide
        // some of the range's rows, so the view stays put.
        if (startPosition < firstVisiblePosition && lastVisiblePosition < endPosition) {
            // Do nothing, if firstVisiblePosition..lastVisiblePosition is included in
            // startPosition..endPosition.
            return;
        }

        // The usable height excludes padding only when children are clipped to it, matching the
        // area in which rows are visible.
        int viewHeight = getHeight();
        if (getClipToPadding()) {
            viewHeight -= getPaddingTop() + getPaddingBottom();
        }

        View firstView = layoutManager.findViewByPosition(firstVisiblePosition);
        View lastView = layoutManager.findViewByPosition(lastVisiblePosition);
        if (firstView == null || lastView == null) {
            // The views are not laid out yet, so try again a little later.
            if (retryTimes > 0) {
                // Handler() binds to the calling thread's looper; with retryTimes of 100 from
                // scrollToRange, the retries give up after about one second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToRangeRetry(startPosition, endPosition, retryTimes - 1);
                    }
                }, 10);
            }
            return;
        }

        int visibleTop = layoutManager.getDecoratedTop(firstView);
        int visibleBottom = layoutManager.getDecoratedBottom(lastView);
        // Estimates row height from the visible span, e.g. rows 3..7 spanning pixels 0..500 give
        // 500 / 5 = 100 px per row.
        float averageItemSize = (visibleBottom - visibleTop)
                                / (float) (lastVisiblePosition - firstVisiblePosition + 1);

        float offset;
        boolean onTop;
        // The range starts above the window, so offset is the estimated hidden height between the
        // start row and the first visible row.
        if (startPosition < firstVisiblePosition) {
            // Estimated pixels from the top of startView to the top of the RecyclerView.
            offset = (firstVisiblePosition - startPosition) * averageItemSize;

            // Decide whether to align the end item to the bottom or the start item to the top.
            float bottom = visibleBottom;
            // Compares the distance needed to bring the start row to the top with the room below
            // the estimated bottom of the end row. E.g. first=5, last=9, top=0, bottom=500,
            // avg=100, height=500, start=3, end=6: offset=200, left side 200, right side
            // 500-(500-300)=300, so 200<=300 and onTop is true.
            if (!(offset - visibleTop <= viewHeight - (bottom - (lastVisiblePosition - endPosition) * averageItemSize))) {
                onTop = false;
            } else {
                onTop = true;
            }
        } else {
            // Estimated pixels from the bottom of the last visible view to the bottom of endView.
            offset = (endPosition - lastVisiblePosition) * averageItemSize;

            // Decide whether to align the end item to the bottom or the start item to the top.
            float bottom = visibleBottom;
            // Aligns the end row to the bottom when that scroll would not push the start row above
            // the top. E.g. first=0, last=4, top=0, bottom=500, avg=100, height=500, start=3,
            // end=6: offset=200, 500+200-500=200 <= 0+3*100=300, so onTop is false.
            if (bottom + offset - viewHeight <= visibleTop + (startPosition - firstVisiblePosition) * averageItemSize) {
                onTop = false;
            } else {
                onTop = true;
            }
        }

        // stackFromEnd makes scrollToPosition lay the target row out against the bottom edge; the
        // flag stays as set for later layouts until this method sets it again.
        if (onTop) {
            layoutManager.setStackFromEnd(false);
            layoutManager.scrollToPosition(startPosition);
        } else {
            layoutManager.setStackFromEnd(true);
            layoutManager.scrollToPosition(endPosition);
        }
    }

    /**
     * Appends an instrument row at the end, with no tunings; the name must not already exist in
     * the list.
     */
    public void addInstrument(Tuning newItem) {
        adapter.addInstrument(newItem);
    }

    /**
     * The index counts instruments, not adapter positions, because the adapter inserts it among
     * the root children.
     */
    public void addInstrumentAt(TuningRegistry.Tuning newItem, int index) {
        adapter.addInstrumentAt(newItem, index);
    }

    /**
     * Refreshes the instrument row so that its tuning count updates, then re-reads the selection
     * from the listener in case the new tuning is the selected one; setSelectedName does nothing
     * when the name is unchanged.
     */
    public void addTuning(final TuningRegistry.Tuning tuning) {
        adapter.addTuning(tuning);
        adapter.notifyInstrumentChanged(tuning.getBaseTuningName());
        adapter.setSelectedName(listener.getSelectedTuning());
    }

    /**
     * Same as addTuning, but the tuning is placed at the given index among its instrument's
     * tunings.
     */
    public void addTuningAt(final TuningRegistry.Tuning tuning, int index) {
        adapter.addTuningAt(tuning, index);
        adapter.notifyInstrumentChanged(tuning.getBaseTuningName());
        adapter.setSelectedName(listener.getSelectedTuning());
    }

    /**
     * Hides the tunings below the instrument and clears it as the expanded instrument if it was
     * the one recorded.
     */
    public void collapseInstrument(String instrumentName) {
        adapter.setInstrumentExpanded(instrumentName, false);
    }

    /** Expand the <tt>instrument</tt>, which has <tt>instrumentName</tt>. */
    public void expandInstrument(String instrumentName) {
        adapter.setInstrumentExpanded(instrumentName, true);
    }

    /**
     * Removes the row only; unlike a swipe, it does not call back into the listener.
     */
    public void removeTuning(String tuningName) {
        adapter.removeTuningByName(tuningName);
    }

    /**
     * Removes the instrument row together with its tuning rows, without calling back into the
     * listener.
     */
    public void removeInstrument(String instrumentName) {
        adapter.removeInstrumentByName(instrumentName);
    }

    /**
     * Allows 100 layout retries, which covers the case where the list has not been laid out yet,
     * such as right after setAdapter.
     */
    public void scrollToRange(int startPosition, int endPosition) {
        scrollToRangeRetry(startPosition, endPosition, 100);
    }

    /**
     * A negative index means the adapter has no position for the name, and then nothing scrolls.
     */
    public void scrollToTuning(String tuningName) {
        int pos = adapter.indexOfTuning(tuningName);
        if (pos >= 0) {
            scrollToRange(pos, pos);
        }
    }

    /**
     * Replaces the stored instrument data and rebinds its row, for example after a rename.
     */
    public void updateInstrument(TuningRegistry.Tuning tuning) {
        adapter.replaceInstrument(tuning);
    }

    /**
     * A base tuning is shown both as the instrument row and as that instrument's Standard tuning
     * row, so both are replaced. Sibling tunings are then rebound because their icons show offsets
     * relative to the instrument's data.
     */
    public void updateTuning(final TuningRegistry.Tuning newTuning) {
        if (newTuning.isBase()) {
            adapter.replaceInstrument(newTuning);
        }

        adapter.replaceTuning(newTuning);

        if (newTuning.isBase()) {
            // The instrument name is the base tuning's name, and the entry with that same name was
            // already replaced above, so it is skipped.
            for (TuningRegistry.Tuning t : listener.getTunings(newTuning.name)) {
                if (!t.name.equals(newTuning.name)) {
                    adapter.refreshTuning(t.name);
                }
            }
        }
    }

    /**
     * Scrolls to the selected tuning each time the view is attached, as long as both the listener
     * and the selectable flag are set.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (listener != null && selectable) {
            // Scroll to the selected item.
            String selectedName = listener.getSelectedTuning();
            if (selectedName != null) {
                scrollToTuning(selectedName);
            }
        }
    }

    /**
     * Rebinds every row, but menu button visibility is set when a row view is created, and the
     * drag helper is attached only in setTuningListListener.
     */
    public void setEditable(boolean value) {
        if (editable != value) {
            editable = value;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clearing the selection before the rebind makes setSelectedName notify the old tuning row and
     * its instrument row, so their highlight is removed.
     */
    public void setSelectable(boolean value) {
        if (selectable != value) {
            selectable = value;
            if (adapter != null) {
                if (!value) {
                    adapter.setSelectedName(null);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Sets the listener to the {@code TuningListView}, which manipulates list items and selects
     * an item. This must be called before the {@code TuningListView} starts to work properly.
     */
    public void setTuningListListener(TuningListListener listener) {
        // Replaces any previous adapter and rebuilds the whole list from the listener, so calling
        // it again reloads all the data.
        this.listener = listener;
        // The callbacks read the outer selectable, editable and listener fields at call time, so
        // later setter calls take effect without making a new adapter.
        AdapterCallbacks callbacks = new AdapterCallbacks() {
            /** Updates the selection of the {@link TuningAdapter} when a list item is removed. */
            private void updateSelection() {
                TuningListView.this.adapter.setSelectedName(getSelectedName());
            }

            @Override
            public String getSelectedName() {
                // Returning null when the list is not selectable is what keeps every row
                // unhighlighted.
                return selectable ? TuningListView.this.listener.getSelectedTuning() : null;
            }

            @Override
            public void selectTuning(String name) {
                TuningListView.this.listener.selectTuning(name);
            }

            @Override
            public boolean isSelectable() {
                return TuningListView.this.selectable;
            }

            @Override
            public void scrollToItem(String name, int firstPosition, int countInSection) {
                // The range covers the instrument row and the rows after it, e.g. an instrument at
                // position 4 with 3 tunings scrolls to 4..7.
                scrollToRange(firstPosition, firstPosition + countInSection);
            }

            @Override
            public boolean isEditable() {
                return TuningListView.this.editable;
            }

            @Override
            public void showTuningMenu(final String name, View anchor) {
                // The popup is anchored to the tapped menu button; each item passes the tuning
                // name straight to the listener.
                PopupMenu popup = new PopupMenu(
                    TuningListView.this.getContext(), anchor);

                popup.inflate(R.menu.menu_popup_for_tuning);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true marks the item as handled; unknown ids return false.
                        switch (item.getItemId()) {
                        case R.id.menu_edit_tuning:
                            TuningListView.this.listener.editTuning(name);
                            return true;

                        case R.id.menu_duplicate_tuning:
                            TuningListView.this.listener.duplicateTuning(name);
                            return true;

                        case R.id.menu_delete_tuning:
                            TuningListView.this.listener.deleteTuning(name);
                            return true;

                        default:
                            return false;
                        }
                    }
                });
                popup.show();
            }


            @Override
            public void showInstrumentMenu(final String name, View anchor) {
                // Builds the instrument popup in the same way as the tuning popup, keyed by the
                // instrument's name.
                PopupMenu popup = new PopupMenu(
                    TuningListView.this.getContext(), anchor);

                popup.inflate(R.menu.menu_popup_for_instrument);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                        case R.id.menu_edit_instrument_name:
                            TuningListView.this.listener.editInstrumentName(name);
                            return true;

                        case R.id.menu_add_tuning:
                            // Adding a tuning is routed to duplicateTuning with the instrument
                            // name, which is the parameter that method declares.
                            TuningListView.this.listener.duplicateTuning(name);
                            return true;

                        case R.id.menu_delete_instrument:
                            TuningListView.this.listener.deleteInstrument(name);
                            return true;

                        default:
                            return false;
                        }
                    }
                });
                popup.show();

            }

            @Override
            public void moveTuning(String name, int index) {
                TuningListView.this.listener.moveTuning(name, index);
            }

            @Override
            public void moveInstrument(String name, int index) {
                TuningListView.this.listener.moveInstrument(name, index);
            }

            @Override
            public void onTuningSwiped(String name) {
                // The adapter has already removed the row before this runs, so the listener only
                // has to update its model.
                TuningListView.this.listener.removeTuning(name);
                updateSelection();
            }

            @Override
            public void onInstrumentSwiped(String name) {
                // The adapter has already removed the instrument's rows, so the listener only
                // updates its model, and then the selection is re-synced.
                TuningListView.this.listener.removeInstrument(name);
                updateSelection();
            }
        };
        // The adapter reads the initial selection from the callbacks in its constructor, so the
        // listener must be stored first.
        adapter = new TuningAdapter(callbacks);

        // Read once before filling the adapter; it decides which instrument stays expanded and
        // what to scroll to.
        String selectedName = listener.getSelectedTuning();

        // Set all the items to the adapter, and collapse the instruments without the selected tuning.
        for (Tuning instrument : listener.getInstruments()) {
            adapter.addInstrument(instrument);

            boolean visibleInstrument = false;
            for (Tuning tuning : listener.getTunings(instrument.name)) {
                adapter.addTuning(tuning);
                // Only a selectable list keeps the selected tuning's instrument open; otherwise
                // every instrument with tunings is collapsed.
                if (selectable && tuning.name.equals(selectedName)) {
                    visibleInstrument = true;
                }
            }

            if (!visibleInstrument) {
                // setInstrumentExpanded returns early for an instrument with no tunings, so an
                // empty instrument is left as added.
                adapter.setInstrumentExpanded(instrument.name, false);
            }
        }
        // The adapter is attached only after it is filled, so the first layout already sees the
        // final rows.
        setAdapter(adapter);

        // Detaches the helper from the previous call, so that two helpers never handle the same
        // touches.
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        if (editable) {
            // Captures the editable flag at this moment; changing it later does not add or remove
            // drag and swipe.
            touchHelper = new TuningDragHelper(adapter);
            touchHelper.attachToRecyclerView(this);
        }

        // scrollToRange retries until rows are laid out, which is needed right after setAdapter.
        if (selectable && selectedName != null) {
            scrollToTuning(selectedName);
        }
    }

    /**
     * Vertical snap helper that flings by a whole number of rows and aligns the target row's top
     * with the top of the list.
     */
    private static final class TuningSnapHelper extends SnapHelper {
        /**
         * Cached and rebuilt whenever the helper is asked about a different layout manager.
         */
        private OrientationHelper orientationHelper = null;

        /**
         * Averages row height over the attached children between the lowest and highest adapter
         * positions. It returns 1 when there is nothing to measure, so callers never divide by
         * zero. E.g. positions 10..14 spanning 0..500 give 100.
         */
        private float averageItemSize(RecyclerView.LayoutManager layoutManager, OrientationHelper orientationHelper) {
            int itemCount = layoutManager.getChildCount();
            if (itemCount == 0) {
                return 1;
            }

            int minPosition = Integer.MAX_VALUE;
            int maxPosition = Integer.MIN_VALUE;
            View minView = null, maxView = null;

            for (int i = 0; i < itemCount; ++i) {
                View view = layoutManager.getChildAt(i);
                int position = layoutManager.getPosition(view);
                // Children being removed or not yet bound report NO_POSITION and are left out of
                // the span.
                if (position != RecyclerView.NO_POSITION) {
                    if (position < minPosition) {
                        minPosition = position;
                        minView = view;
                    }
                    if (position > maxPosition) {
                        maxPosition = position;
                        maxView = view;
                    }
                }
            }

            if (minView == null || maxView == null) {
                return 1;
            }

            int start = Math.min(orientationHelper.getDecoratedStart(minView), orientationHelper.getDecoratedStart(maxView));
            int end = Math.max(orientationHelper.getDecoratedEnd(minView), orientationHelper.getDecoratedEnd(maxView));
            int total = end - start;

            if (total == 0) {
                return 1;
            }

            // Multiplying by 1f forces float division, so 250 px over 3 rows gives about 83.3
            // rather than 83.
            return 1f * total / (maxPosition - minPosition + 1);
        }

        /**
         * Converts fling velocity into a row count: SnapHelper's calculateScrollDistance estimates
         * the fling distance in pixels, and the y part is divided by the row height. E.g. 850 px
         * at 100 px per row rounds 8.5 to 9 rows.
         */
        private int distanceToSnap(RecyclerView.LayoutManager layoutManager, int velocityY) {
            OrientationHelper orientationHelper = getOrientationHelper(layoutManager);

            float averageItemSize = averageItemSize(layoutManager, orientationHelper);
            if (averageItemSize <= 0) {
                return 0;
            }

            int[] offsets = calculateScrollDistance(0, velocityY);
            return Math.round(offsets[1] / averageItemSize);
        }

        /**
         * Always vertical; the layout manager set in readAttributes is a vertical
         * LinearLayoutManager.
         */
        private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
            OrientationHelper actual = orientationHelper;
            if (actual == null || actual.getLayoutManager() != layoutManager) {
                orientationHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return orientationHelper;
        }

        /**
         * The decorated top is the target's offset from the list's top edge, so scrolling by it
         * puts the row's top, divider included, at zero.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] distances = new int[2];
            distances[0] = 0;
            distances[1] = layoutManager.getDecoratedTop(targetView);
            return distances;
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            int childCount = layoutManager.getChildCount();

            View closestView = null;
            int closest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; ++i) {
                View child = layoutManager.getChildAt(i);

                int distance = layoutManager.getDecoratedTop(child);
                distance = Math.abs(distance);
                if (distance < closest) {
                    closest = distance;
                    closestView = child;
                } else {
                    break;
                }
            }

            return closestView;
        }

        /**
         * Returning NO_POSITION makes SnapHelper leave the fling to RecyclerView and snap with
         * findSnapView once scrolling settles.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            int itemCount = layoutManager.getItemCount();
            if (itemCount == 0) {
                return RecyclerView.NO_POSITION;
            }

            View snapView = findSnapView(layoutManager);
            if (snapView == null) {
                return RecyclerView.NO_POSITION;
            }

            int snapPosition = layoutManager.getPosition(snapView);
            if (snapPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            int snapOffset = distanceToSnap(layoutManager, velocityY);
            // A fling too short to cross a full row is left to the normal settle snap.
            if (snapOffset == 0) {
                return RecyclerView.NO_POSITION;
            }

            // Clamped into 0..itemCount-1, e.g. snap position 3 with an offset of -9 becomes 0.
            int targetPosition = snapPosition + snapOffset;
            if (targetPosition < 0) {
                targetPosition = 0;
            }
            if (targetPosition >= itemCount) {
                targetPosition = itemCount - 1;
            }

            return targetPosition;
        }
    }

    /**
     * Flattens the instrument/tuning tree into adapter positions. Every adapter position in this
     * class is resolved with the (-1, false) arguments, the same ones getItemCount uses, so
     * positions and the item count stay consistent.
     */
    private static final class TuningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Instruments are the root's children and tunings are children of their instrument; index
         * lookups with depth 1 stay within one parent.
         */
        private final Tree.Node<TuningItem> nodes = Tree.createRoot();
        /**
         * One builder is shared by all tuning rows, so it is cleared before each bind.
         */
        private final NoteNameBuilder pitchText = NoteNameBuilder.withoutOctave(0, 0.7f);
        /**
         * Name of the instrument opened through setInstrumentExpanded, or null; opening another
         * first closes this one.
         */
        private String expandedInstrument = null;
        private final AdapterCallbacks callbacks;
        /**
         * Last selection that changes were notified for; rows themselves read the selection from
         * callbacks when they bind.
         */
        private String selectedName;

        /**
         * For an upward drag, the target must be an instrument row, so the dragged instrument
         * lands before it. For a downward drag, the target must end a section. E.g. rows I0, t, t,
         * I1: dragging I0 down onto row 2 is allowed because row 3 is an instrument.
         */
        private boolean canMoveInstrument(InstrumentHolder holder, RecyclerView.ViewHolder target) {
            int fromPosition = holder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (fromPosition == toPosition) {
                return false;
            }

            if (toPosition < fromPosition) {
                // When dragged upwards, the target must be an instrument.
                return target instanceof InstrumentHolder;
            } else {
                // When dragged downwards, the target must be the last item or
                // be followed by an instrument.
                if (toPosition == getItemCount() - 1) {
                    return true;
                }
                return nodes.requireChildAt(toPosition + 1, -1,
                                           false).value.isInstrument();
            }
        }

        /**
         * Dispatches on the holder type; only the two holder classes are created by
         * onCreateViewHolder.
         */
        private boolean canMoveItem(BaseHolder holder, RecyclerView.ViewHolder target) {
            if (holder instanceof InstrumentHolder) {
                return canMoveInstrument((InstrumentHolder) holder, target);
            } else if (holder instanceof TuningChildHolder) {
                return canMoveTuning((TuningChildHolder) holder, target);
            } else {
                throw new AssertionError("Invalid view type");
            }
        }

        /**
         * A tuning may be dropped only onto another tuning row of the same instrument, compared by
         * base tuning name, so tunings never change instrument by dragging.
         */
        private boolean canMoveTuning(TuningChildHolder holder, RecyclerView.ViewHolder target) {
            if (holder.tuningName != null)
            {
                int fromPosition = holder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition == toPosition) {
                    return false;
                }

                Tree.Node<TuningItem> fromTuning =
                    nodes.requireChildAt(fromPosition, -1, false);
                Tree.Node<TuningItem> toTuning =
                    nodes.requireChildAt(toPosition, -1, false);
                if (!toTuning.value.isTuning()) {
                    return false;
                }

                String fromInstrument = fromTuning.value.asTuning().getBaseTuningName();
                String toInstrument = toTuning.value.asTuning().getBaseTuningName();
                return fromInstrument.equals(toInstrument);
            }
            else
            {
                throw new AssertionError("tuningId is missing");
            }
        }

        /**
         * The selection is taken from the callbacks once here; after that it changes only through
         * setSelectedName.
         */
        private TuningAdapter(AdapterCallbacks callbacks) {
            this.callbacks = callbacks;
            selectedName = callbacks.getSelectedName();
        }

        /**
         * Null-safe equality, so two null names count as equal.
         */
        private boolean objectsEqual(Object x, Object y) {
            return (x == null) ? (y == null) : x.equals(y);
        }

        /** Expands or collapses the instrument, which has the given name, with animation. */
        private void setInstrumentExpanded(String name, boolean expanded) {
            Tree.Node<TuningItem> instrumentNode = requireInstrumentNode(name);
            if (instrumentNode.isConsistent() && expanded) {
                // Already opened.
                return;
            }

            // The same count that addTuning uses as the append index; an instrument with none has
            // no rows to show or hide.
            if (instrumentNode.countDescendants(1, true) == 0) {
                // If there's no descendant, just return, because nothing can be shown.
                return;
            }

            // The recursive close runs only one level deep, since expandedInstrument is replaced
            // before any further call could reach this branch.
            boolean thisOpened = name.equals(expandedInstrument);
            if (expanded) {
                if (!thisOpened) {
                    // If other instrument is expanded, close the instrument first.
                    if (expandedInstrument != null) {
                        setInstrumentExpanded(expandedInstrument, false);
                    }
                    expandedInstrument = name;
                }
            } else {
                if (thisOpened) {
                    expandedInstrument = null;
                }
            }

            // The position just below the instrument row, where its first tuning appears.
            int itemIndex = indexOfInstrument(name) + 1;
            if (expanded) {
                // When an item is expanded, show the hidden tunings of the instrument.
                int tuningCount = instrumentNode.countDescendants(1, true);
                // Counts all of the instrument's tunings and notifies an insert only for rows that
                // were hidden, at consecutive positions. E.g. an instrument at 2 with three hidden
                // tunings inserts at 3, 4 and 5.
                for (int i = 0; i < tuningCount; ++i) {
                    Tree.Node<TuningItem> tuningNode = instrumentNode.requireChildAt(
                        i, 1, true);
                    if (!tuningNode.isVisible()) {
                        tuningNode.setVisible(true);
                        notifyItemInserted(itemIndex + i);
                    }
                }

            } else {
                // When an item is collapsed, hide the tunings following the instrument.
                int childCount = 0;

                // Always reads the same position: hiding a tuning shifts the next row into it. The
                // loop stops at the next instrument row or the end of the list, e.g. an instrument
                // at 2 with three shown tunings gives one notifyItemRangeRemoved(3, 3).
                Tree.Node<TuningItem> childNode = nodes.getChildAt(
                    itemIndex, -1, false);

                while (childNode != null && childNode.value.isTuning()) {
                    childNode.setVisible(false);
                    ++childCount;

                    childNode = nodes.getChildAt(itemIndex, -1, false);
                }

                if (childCount > 0) {
                    notifyItemRangeRemoved(itemIndex, childCount);
                }
            }
        }

        /**
         * Searches only the root's direct children, where instruments live.
         */
        private Tree.Node<TuningItem> findInstrumentNode(final String name) {
            return nodes.findDescendant(
                1, new Tree.NodePredicate<TuningItem>() {
                    @Override
                    public boolean matches (Tree.Node<TuningItem> node) {
                        return node.value.isInstrument() &&
                            node.value.asInstrument().name.equals(name);
                    }
                }
            );
        }

        /**
         * Searches every level; the type check matters because a base tuning has the same name as
         * its instrument row.
         */
        private Tree.Node<TuningItem> findTuningNode(final String tuningId) {
            return nodes.findDescendant(
                -1, new Tree.NodePredicate<TuningItem>() {
                    @Override
                    public boolean matches (Tree.Node<TuningItem> node) {
                        return node.value.isTuning() &&
                            node.value.asTuning().name.equals(tuningId);
                    }
                }
            );
        }

        /** Returns index of the instrument which has the given name. */
        private int indexOfInstrument(String name) {
            // Returns -1 when the name is unknown, and callers skip notifying in that case.
            Tree.Node<TuningItem> node = findInstrumentNode(name);
            if (node != null) {
                return nodes.indexOfDescendant(node, -1, false);
            }
            return -1;
        }

        /** Returns node of the instrument which has the name. */
        private Tree.Node<TuningItem> requireInstrumentNode(final String instrumentName) {
            return nodes.requireDescendant(
                1, new Tree.NodePredicate<TuningItem>() {
                    @Override
                    public boolean matches (Tree.Node<TuningItem> node) {
                        return node.value.isInstrument() &&
                            node.value.asInstrument().name.equals(instrumentName);
                    }
                }
            );
        }

        /** Returns index of the tuning which has the given name. */
        private int indexOfTuning(String tuningName) {
            Tree.Node<TuningItem> node = findTuningNode(tuningName);
            if (node != null) {
                return nodes.indexOfDescendant(node, -1, false);
            }
            return -1;
        }

        /** Returns node of the tuning which has the name. */
        private Tree.Node<TuningItem> requireTuningNode(final String tuningId) {
            return nodes.requireDescendant(
                -1, new Tree.NodePredicate<TuningItem>() {
                    @Override
                    public boolean matches (Tree.Node<TuningItem> node) {
                        return node.value.isTuning() &&
                            node.value.asTuning().name.equals(tuningId);
                    }
                }
            );
        }

        /** Returns whether an instrument of the name exists. */
        private boolean hasInstrument(String name) {
            return findInstrumentNode(name) != null;
        }

        /** Returns whether a tuning of the name exists. */
        private boolean hasTuning(String tuningName) {
            return findTuningNode(tuningName) != null;
        }

        /**
         * An instrument counts as expanded by the same isConsistent() test that
         * setInstrumentExpanded checks.
         */
        private boolean isInstrumentExpanded(String instrumentName) {
            Tree.Node<TuningItem> instrumentNode = requireInstrumentNode(instrumentName);
            return instrumentNode.isConsistent();
        }

        /**
         * Converts adapter positions into indices among the root's children and moves the whole
         * instrument subtree. One row move is notified, since getMovementFlags collapses an
         * instrument before it is dragged.
         */
        private boolean moveInstrument(InstrumentHolder holder, RecyclerView.ViewHolder target) {
            int fromPosition = holder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            Tree.Node<TuningItem> movingNode =
                nodes.requireChildAt(fromPosition, -1, false);
            Tree.Node<TuningItem> targetNode =
                nodes.requireChildAt(toPosition, -1, false);

            int fromIndex = nodes.indexOfDescendant(movingNode, 1, true);
            int toIndex;
            if (toPosition < fromPosition) {
                toIndex = nodes.indexOfDescendant(targetNode, 1, true);
            } else {
                // Dropping onto the last row makes the instrument the last root child.
                if (toPosition == getItemCount() - 1) {
                    // If the target is the last item, the instrument would be at the last.
                    toIndex = nodes.countDescendants(1, false) - 1;
                } else {
                    // When dragged downwards, the instrument comes just before the
                    // instrument following the target.
                    Tree.Node<TuningItem> afterTarget =
                        nodes.requireChildAt(
                            toPosition + 1, -1, false);

                    // Example: rows I0, I1, t, I2, with I0 dragged onto row 2. Row 3 is I2 at
                    // instrument index 2, so toIndex is 1, and moveChild(0, 1) places I0 after I1.
                    toIndex = nodes.indexOfDescendant(afterTarget, 1, true) - 1;
                }
            }

            // Move instruments including their children in the tree.
            nodes.moveChild(fromIndex, toIndex);

            notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        /**
         * Called from ItemTouchHelper's onMove for every row crossed during a drag; the model is
         * updated only when the drag ends.
         */
        private boolean moveItem(BaseHolder holder, RecyclerView.ViewHolder target) {
            if (holder instanceof InstrumentHolder) {
                return moveInstrument((InstrumentHolder) holder, target);
            } else if (holder instanceof TuningChildHolder) {
                return moveTuning((TuningChildHolder) holder, target);
            } else {
                throw new AssertionError("Invalid view type");
            }
        }

        private boolean moveTuning(TuningChildHolder holder, RecyclerView.ViewHolder target) {
            int fromPosition = holder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Position 0 is always the first instrument row, so a tuning can never be dropped
            // there.
            if (toPosition == 0) return false;
            if (fromPosition == toPosition) {
                return false;
            }

            // Find the child position of the moving tuning or the target. They must be
            // within the same instrument. Otherwise, an internal data error occurred.
            // So, assert.
            Tree.Node<TuningItem> movingNode =
                nodes.requireChildAt(fromPosition, -1, false);
            Tree.Node<TuningItem> instrumentNode = movingNode.getParent();
            Tree.Node<TuningItem> targetNode =
                nodes.requireChildAt(toPosition, -1, false);

            // canDropOver has already limited drops to the same instrument, so different parents
            // here mean the tree and the adapter have diverged.
            if (instrumentNode != targetNode.getParent()) {
                throw new AssertionError();
            }

            // Indices within the instrument, not adapter positions, because moveChild reorders
            // that instrument's children.
            int fromIndex = instrumentNode.indexOfDescendant(
                movingNode, 1, false);
            int toIndex = instrumentNode.indexOfDescendant(
                targetNode, 1, false);

            // Move the tuning within its instrument in the tree.
            instrumentNode.moveChild(fromIndex, toIndex);

            notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        /**
         * Runs once per drag, with the final position of the dragged row, and reports its new
         * index to the listener: an index among its siblings for a tuning, or among the root's
         * children for an instrument.
         */
        private void persistMove(int position) {
            Tree.Node<TuningItem> movingNode = nodes.requireChildAt(
                position, -1, false);
            if (movingNode.value.isTuning()) {
                Tree.Node<TuningItem> parent = movingNode.getParent();
                TuningRegistry.Tuning movingTuning = movingNode.value.asTuning();
                int tuningIndex = parent.indexOfDescendant(
                    movingNode, 1, true);

                callbacks.moveTuning(movingTuning.name, tuningIndex);
            } else {
                // Moving within instruments.
                if (movingNode.getParent() != nodes) {
                    throw new AssertionError();
                }

                TuningRegistry.Tuning movingInstrument = movingNode.value.asInstrument();
                int instrumentIndex = nodes.indexOfDescendant(
                    movingNode, 1, false);

                callbacks.moveInstrument(movingInstrument.name, instrumentIndex);
            }
        }

        /**
         * Removes the rows first and then tells the listener, which in turn re-syncs the selection
         * through the callbacks.
         */
        private void removeInstrumentHolder(InstrumentHolder holder) {
            String instrumentName = holder.instrumentName;
            if (removeInstrumentByName(instrumentName)) {
                // The instrument and its tunings were removed from the adapter.

                if (instrumentName.equals(expandedInstrument)) {
                    expandedInstrument = null;
                }

                callbacks.onInstrumentSwiped(instrumentName);
            }
        }

        private void removeTuningHolder(TuningChildHolder holder) {
            if (removeTuningByName(holder.tuningName)) {
                callbacks.onTuningSwiped(holder.tuningName);
            }
        }

        /**
         * The row count is taken before removal: the instrument row plus the rows under it. E.g.
         * an instrument at 5 with two shown tunings removes positions 5..7, a count of 3.
         */
        private boolean removeInstrumentByName(String name) {
            Tree.Node<TuningItem> instrumentNode = requireInstrumentNode(name);
            int instrumentIndex = nodes.indexOfDescendant(instrumentNode, -1, false);
            if (instrumentIndex < 0) {
                // When the instrument has no position, just return.
                return false;
            }

            // Remove the instrument together with its tunings.
            int count = instrumentNode.countDescendants(-1, false) + 1;
            nodes.removeDescendant(instrumentNode, 1);

            if (name.equals(expandedInstrument)) {
                expandedInstrument = null;
            }

            notifyItemRangeRemoved(instrumentIndex, count);

            return true;
        }

        private void removeHolder(BaseHolder holder) {
            if (holder instanceof InstrumentHolder) {
                removeInstrumentHolder((InstrumentHolder) holder);
            } else if (holder instanceof TuningChildHolder) {
                removeTuningHolder((TuningChildHolder) holder);
            } else {
                throw new AssertionError("invalid viewHolder");
            }
        }

        /**
         * The position is taken before the node is removed. The removed node still holds its value
         * afterwards, which is used to find the instrument row whose count changed.
         */
        private boolean removeTuningByName(String name) {
            Tree.Node<TuningItem> tuningNode = requireTuningNode(name);
            int tuningIndex = nodes.indexOfDescendant(tuningNode, -1, false);
            if (tuningIndex < 0) {
                // Just return, when there's no such tuning.
                return false;
            }

            nodes.removeDescendant(tuningNode, -1);

            notifyItemRemoved(tuningIndex);

            notifyInstrumentChanged(tuningNode.value.asTuning().getBaseTuningName());

            return true;
        }

        /**
         * Notifies only the affected rows: the old and new tuning rows, plus their instrument rows
         * when they differ. E.g. moving the selection from a guitar tuning to a bass tuning
         * notifies four rows, while moving it within guitar notifies two.
         */
        private void setSelectedName(String value) {
            if (objectsEqual(value, selectedName)) {
                return;
            }

            String oldSelectedName = selectedName;
            selectedName = value;

            // Only notify the position of the changed items to be efficient.
            int oldPosition = oldSelectedName == null ? -1 : indexOfTuning(oldSelectedName);
            if (oldPosition >= 0) {
                notifyItemChanged(oldPosition);
            }

            int newPosition = selectedName == null ? -1 : indexOfTuning(selectedName);
            if (newPosition >= 0) {
                notifyItemChanged(newPosition);
            }

            // Update the instruments too, whose tuning count is colored by the selection.

            Tree.Node<TuningItem> oldNode =
                (oldSelectedName == null) ? null : findTuningNode(oldSelectedName);
            String oldInstrumentName =
                (oldNode == null) ? null : oldNode.getParent().value.asInstrument().name;

            Tree.Node<TuningItem> newNode =
                (value == null) ? null : findTuningNode(value);
            String newInstrumentName =
                (newNode == null) ? null : newNode.getParent().value.asInstrument().name;

            if (!objectsEqual(oldInstrumentName, newInstrumentName)) {
                int instrumentPosition;
                if (oldInstrumentName != null) {
                    instrumentPosition = indexOfInstrument(oldInstrumentName);
                    if (instrumentPosition >= 0) {
                        notifyItemChanged(instrumentPosition);
                    }
                }

                if (newInstrumentName != null) {
                    instrumentPosition = indexOfInstrument(newInstrumentName);
                    if (instrumentPosition >= 0) {
                        notifyItemChanged(instrumentPosition);
                    }
                }
            }
        }

        /** Adds a new instrument at the end of the list. The instrument is expanded already. */
        void addInstrument(Tuning instrument) {
            addInstrumentAt(instrument, nodes.countDescendants(1, true));
        }

        /**
         * Throws AssertionError on a duplicate name. The index counts root children, and the new
         * instrument item starts expanded with no tunings.
         */
        public void addInstrumentAt(Tuning newInstrument, int index) {
            if (hasInstrument(newInstrument.name)) {
                throw new AssertionError("instrument already exists: " + newInstrument.name);
            }

            TuningItem newItem = TuningItem.forInstrument(newInstrument);
            Tree.Node<TuningItem> instrumentNode = nodes.addChild(index, newItem);
            int adapterPosition = nodes.indexOfDescendant(instrumentNode, -1, false);

            if (adapterPosition >= 0) {
                notifyItemInserted(adapterPosition);
            }
        }

        /** Appends a new tuning to its instrument. */
        void addTuning(Tuning tuning) {
            Tree.Node<TuningItem> parentNode = requireInstrumentNode(tuning.getBaseTuningName());
            int index = parentNode.countDescendants(1, true);
            addTuningAt(tuning, index);
        }

        /**
         * Tuning names must be unique across all instruments; otherwise an AssertionError is
         * thrown before anything changes.
         */
        public void addTuningAt(Tuning newTuning, int index) {
            if (hasTuning(newTuning.name)) {
                throw new AssertionError("tuning already exists: " + newTuning.name);
            }

            String baseTuningName = newTuning.getBaseTuningName();

            Tree.Node<TuningItem> parentNode = requireInstrumentNode(baseTuningName);

            TuningItem item = TuningItem.forTuning(newTuning, true);

            Tree.Node<TuningItem> newTuningNode = parentNode.addChild(index, item);

            int adapterPosition = nodes.indexOfDescendant(newTuningNode, -1, false);
            // An insertion is notified only when the new node has a non-negative adapter position.
            if (adapterPosition >= 0) {
                notifyItemInserted(adapterPosition);
            }

            // The instrument row shows the tuning count, so it is rebound after every insert.
            notifyInstrumentChanged(baseTuningName);
        }

        /**
         * Shown rows only, counted with the same arguments as every position lookup.
         */
        @Override
        public int getItemCount() {
            return nodes.countDescendants(-1, false);
        }

        /**
         * 0 is an instrument row and 1 is a tuning row, the type values that TuningItem uses.
         */
        @Override
        public int getItemViewType(int position) {
            Tree.Node<TuningItem> node = nodes.requireChildAt(position, -1, false);
            return node.value.type;
        }

        /**
         * Holders are reused, so the name fields are rewritten on every bind; click listeners and
         * menus read them at click time.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 0) {
                Tree.Node<TuningItem> itemNode = nodes.requireChildAt(position, -1, false);
                TuningRegistry.Tuning instrument = itemNode.value.asInstrument();
                ((InstrumentHolder) holder).instrumentName = instrument.name;

                final String name = instrument.name;

                View holderView = holder.itemView;

                TextView textLabel = holderView.findViewById(R.id.textLabel);
                TextView textCount = holderView.findViewById(R.id.textCount);

                Context context = holderView.getContext();
                textLabel.setText(instrument.getLabelText(context));

                // The same count that setInstrumentExpanded uses, so a collapsed instrument still
                // shows how many tunings it holds.
                int tuningCount = itemNode.countDescendants(1, true);
                textCount.setText(String.format(Locale.US, "%d", tuningCount));

                // Toggles the row, then scrolls to the instrument and its tunings using positions
                // recomputed after the toggle.
                holderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setInstrumentExpanded(name, !isInstrumentExpanded(name));
                        Tree.Node<TuningItem> node = requireInstrumentNode(name);
                        callbacks.scrollToItem(name, nodes.indexOfDescendant(node, -1,
                                               false), node.countDescendants(1, true));
                    }
                });

                // The count is drawn in the accent color at full alpha only when the selected
                // tuning belongs to this instrument; otherwise it is half transparent.
                String selectedName = callbacks.getSelectedName();

                boolean selected = false;

                if (selectedName != null) {
                    // Highlight the count when the selected tuning belongs to this instrument.
                    Tree.Node<TuningItem> selectedNode = findTuningNode(selectedName);
                    if (selectedNode != null) {
                        if (selectedNode.getParent() == itemNode) {
                            selected = true;
                        }
                    }
                }

                int mainColor = R.color.foregroundColor;
                float alpha = 0.5f;
                if (selected) {
                    mainColor = R.color.colorAccent;
                    alpha = 1.0f;
                }

                textCount.setTextColor(ContextCompat.getColor(context, mainColor));
                textCount.setAlpha(alpha);
            } else if (holder.getItemViewType() == 1) {
                Tree.Node<TuningItem> itemNode = nodes.requireChildAt(position, -1, false);
                TuningRegistry.Tuning tuning = itemNode.value.asTuning();
                ((TuningChildHolder) holder).tuningName = tuning.name;

                Context context = holder.itemView.getContext();
                TextView textLabel = holder.itemView.findViewById(android.R.id.text1);

                // The base tuning row is labeled Standard instead of its own label text.
                if (tuning.isBase()) {
                    textLabel.setText(R.string.tuning_Standard);
                } else {
                    textLabel.setText(tuning.getLabelText(context));
                }

                String selectedName = callbacks.getSelectedName();
                if (tuning.name.equals(selectedName)) {
                    textLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    textLabel.setTextColor(ContextCompat.getColor(context, R.color.foregroundColor));
                }

                TextView textOffset = holder.itemView.findViewById(android.R.id.text2);
                int[] offsets = tuning.getOffsets();

                // The shared builder is cleared before the offsets are appended, joined by dashes.
                pitchText.clear();
                pitchText.appendNotes(offsets, "-");
                textOffset.setText(pitchText);

                TuningIconView iconView =
                    holder.itemView.findViewById(R.id.tuningIconView);

                Tree.Node<TuningItem> instrumentNode = itemNode.getParent();

                // Icons are relative to the instrument's base tuning data, which is why
                // updateTuning rebinds the sibling rows when the base changes.
                iconView.setPitchOffsets(tuning.offsetsRelativeTo(instrumentNode.value.data));

                // Bound according to whether the list is selectable when the row binds, and
                // checked again on click because the flag may have changed since then.
                if (callbacks.isSelectable()) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (callbacks.isSelectable()) {
                                String name = ((TuningChildHolder)holder).tuningName;
                                // The adapter highlight is updated before the listener hears of
                                // the selection, so the rows repaint without waiting for the host.
                                setSelectedName(name);
                                callbacks.selectTuning(name);
                            }
                        }
                    });
                } else {
                    holder.itemView.setOnClickListener(null);
                }
            } else {
                throw new AssertionError("Invalid view type");
            }
        }

        public void replaceInstrument(final TuningRegistry.Tuning baseTuning) {
            final Tree.Node<TuningItem> instrumentNode = requireInstrumentNode(baseTuning.name);

            // TuningItem's data is final, so the node gets a new item rather than an edited one.
            instrumentNode.value = TuningItem.forInstrument(baseTuning);

            int adapterIndex = nodes.indexOfDescendant(instrumentNode, -1, false);
            if (adapterIndex >= 0) {
                notifyItemChanged(adapterIndex);
            }
        }

        /**
         * Rebinds an instrument row, usually to refresh its tuning count; unknown names are
         * ignored.
         */
        public void notifyInstrumentChanged(String instrumentName) {
            int adapterIndex = indexOfInstrument(instrumentName);
            if (adapterIndex >= 0) {
                notifyItemChanged(adapterIndex);
            }
        }

        /**
         * Menu buttons are wired once per created holder, according to the editable state at that
         * moment; clicks read the holder's name as bound at the time.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(context);

            if (viewType == 0) {
                View view = inflater.inflate(R.layout.item_tuning_list_parent, parent, false);
                final InstrumentHolder holder = new InstrumentHolder(this, view);
                final View menuButton = view.findViewById(R.id.buttonMenu);
                if (callbacks.isEditable()) {
                    menuButton.setVisibility(View.VISIBLE);

                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callbacks.showInstrumentMenu(holder.instrumentName, v);
                        }
                    });
                } else {
                    menuButton.setVisibility(View.GONE);
                }

                viewHolder = holder;
            } else if (viewType == 1) {
                View view = inflater.inflate(R.layout.item_tuning_list_child, parent, false);
                final TuningChildHolder holder = new TuningChildHolder(this, view);

                View menuButton = view.findViewById(R.id.buttonMenu);

                if (callbacks.isEditable()) {
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callbacks.showTuningMenu(holder.tuningName, v);
                        }
                    });
                    menuButton.setVisibility(View.VISIBLE);
                } else {
                    menuButton.setVisibility(View.GONE);
                }

                viewHolder = holder;
            } else {
                throw new AssertionError("Invalid value type");
            }

            return viewHolder;
        }

        /**
         * The node is removed and re-added at the same sibling index to swap in the new item, and
         * its visibility is carried over. The row count does not change, so only a change is
         * notified.
         */
        public void replaceTuning(final TuningRegistry.Tuning newTuning) {
            Tree.Node<TuningItem> tuningNode = requireTuningNode(newTuning.name);
            Tree.Node<TuningItem> parent = tuningNode.getParent();
            boolean visible = tuningNode.isVisible();

            int index = parent.indexOfDescendant(tuningNode, 1, true);
            parent.removeDescendant(tuningNode, 1);
            Tree.Node<TuningItem> newNode = parent.addChild(
                index, TuningItem.forTuning(newTuning, visible));
            newNode.setVisible(visible);
            if (visible) {
                notifyItemChanged(nodes.indexOfDescendant(newNode, -1, false));
            }
        }

        /**
         * Hidden rows have nothing to redraw, so only a visible tuning is rebound.
         */
        public void refreshTuning(String tuningName) {
            Tree.Node<TuningItem> tuningNode = requireTuningNode(tuningName);
            if (tuningNode.isVisible()) {
                notifyItemChanged(nodes.indexOfDescendant(tuningNode, -1, false));
            }
        }
    }

    /**
     * Tree value for one row: type 0 holds an instrument, which must be a base tuning, and type 1
     * holds a tuning.
     */
    private static class TuningItem {
        final int type;
        final TuningRegistry.Tuning data;
        boolean expanded;

        private TuningItem(int type, TuningRegistry.Tuning data, boolean expanded) {
            // Guards that an instrument row is always backed by a base tuning.
            if (type == 0 && !data.isBase()) {
                throw new AssertionError();
            }
            this.type = type;
            this.data = data;
            this.expanded = expanded;
        }

        static TuningItem forInstrument(Tuning instrument) {
            return new TuningItem(0, instrument, true);
        }

        static TuningItem forTuning(TuningRegistry.Tuning tuning, boolean visible) {
            return new TuningItem(1, tuning, visible);
        }

        /**
         * The typed accessors throw AssertionError when the item is the other kind, which catches
         * position and type mix-ups early.
         */
        TuningRegistry.Tuning asInstrument() {
            if (!isInstrument()) {
                throw new AssertionError("item is not instrument");
            }
            return data;
        }

        TuningRegistry.Tuning asTuning() {
            if (!isTuning()) {
                throw new AssertionError("item is not tuning");
            }
            return data;
        }

        boolean isInstrument() {
            return type == 0;
        }

        boolean isTuning() {
            return type == 1;
        }
    }

    private static final class InstrumentHolder extends BaseHolder {
        /**
         * Set on every bind; read by the menu button and by drag and swipe handling.
         */
        String instrumentName = null;

        private InstrumentHolder(TuningAdapter adapter, View itemView) {
            super(itemView, adapter);
        }

        /**
         * Called from getMovementFlags, so the instrument shrinks to a single row before it can
         * move.
         */
        private void collapseOnSwipe() {
            getAdapter().setInstrumentExpanded(instrumentName, false);
        }
    }

    private static final class TuningChildHolder extends BaseHolder {
        String tuningName = null;

        private TuningChildHolder(TuningAdapter adapter, View itemView) {
            super(itemView, adapter);
        }
    }

    /**
     * Forwards drag, drop and swipe requests to the adapter, so the ItemTouchHelper callback needs
     * no knowledge of row types. The adapter is held weakly, so getAdapter returns null once the
     * adapter is gone.
     */
    private static class BaseHolder extends RecyclerView.ViewHolder {
        private final WeakReference<TuningAdapter> adapterRef;

        private BaseHolder(View itemView, TuningAdapter adapter) {
            super(itemView);
            adapterRef = new WeakReference<>(adapter);
        }

        final TuningAdapter getAdapter() {
            return adapterRef.get();
        }

        final boolean canMoveTo(RecyclerView.ViewHolder target) {
            return getAdapter().canMoveItem(this, target);
        }

        final boolean swapWith(RecyclerView.ViewHolder target) {
            return getAdapter().moveItem(this, target);
        }

        final void removeFromAdapter() {
            getAdapter().removeHolder(this);
        }
    }

    private static final class TuningDragHelper extends ItemTouchHelper {
        /**
         * Handles drag and swipe actions on the items of a RecyclerView for {@link TuningAdapter}.
         */

        private static final class DragCallback extends ItemTouchHelper.Callback {
            final TuningAdapter adapter;

            /**
             * State for one drag gesture: whether any move happened, and the position where the
             * dragged row ended.
             */
            private boolean moved = false;
            private int targetPosition = RecyclerView.NO_POSITION;

            private DragCallback(TuningAdapter adapter) {
                this.adapter =  adapter;
            }

            /**
             * ItemTouchHelper reports IDLE, with a null holder, when a drag or swipe ends; the
             * highlight is applied only for non-idle states, which always have a holder.
             */
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && moved) {
                    // Persist the move when the drag has ended.
                    adapter.persistMove(targetPosition);
                    // Reset so that the next gesture starts clean, and a swipe without moves never
                    // persists anything.
                    moved = false;
                    targetPosition = RecyclerView.NO_POSITION;
                }

                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    setDragHighlight(viewHolder.itemView, true);
                }
            }

            /**
             * Removes the rows from the adapter, which then notifies the listener.
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                ((BaseHolder) viewHolder).removeFromAdapter();
            }

            /**
             * The row background must be a TransitionDrawable, otherwise the cast throws. The
             * highlight fades in over 75 ms and out over 150 ms.
             */
            void setDragHighlight(View view, boolean on) {
                if (on) {
                    view.setAlpha(0.9f);
                } else {
                    // Restore the normal state of the view.
                    view.setAlpha(1.f);
                }

                TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
                if (on) {
                    drawable.startTransition(75);
                } else {
                    drawable.reverseTransition(150);
                }
            }

            /**
             * Filters drop targets with the adapter's rules, so onMove is only called for allowed
             * positions.
             */
            @Override
            public boolean canDropOver(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder from,
                RecyclerView.ViewHolder to) {
                return ((BaseHolder) from).canMoveTo(to);
            }

            @Override
            public void clearView(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // Undoes the highlight applied in onSelectedChanged once the row settles.
                setDragHighlight(viewHolder.itemView, false);
            }

            /**
             * ItemTouchHelper asks for these flags when a row is touched for dragging or swiping,
             * so collapsing here happens before any motion.
             */
            @Override
            public int getMovementFlags(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder) {
                // Collapse the instrument before it is dragged or swiped.
                if (viewHolder instanceof InstrumentHolder) {
                    ((InstrumentHolder) viewHolder).collapseOnSwipe();
                }

                // Rows drag vertically and swipe only toward the end edge.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = ItemTouchHelper.END;
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
            }

            /**
             * Returning true tells ItemTouchHelper that the adapter moved the row, and it then
             * calls onMoved.
             */
            @Override
            public boolean onMove(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder from,
                RecyclerView.ViewHolder to) {
                return ((BaseHolder) from).swapWith(to);
            }

            @Override
            public void onMoved(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder,
                int fromPosition,
                RecyclerView.ViewHolder targetViewHolder,
                int toPosition,
                int x,
                int y) {
                super.onMoved(recyclerView, viewHolder,
                    fromPosition, targetViewHolder, toPosition, x, y);
                moved = true;
                // targetPosition holds the latest target position, that is, where
                // the dragged row is now. persistMove reads the node at that position once the
                // drag ends.
                this.targetPosition = toPosition;
            }
        }

        private TuningDragHelper(TuningAdapter adapter) {
            // The callback holds the adapter, so each adapter needs its own helper, which
            // setTuningListListener creates.
            super(new DragCallback(adapter));
        }
    }

    /**
     * Host contract for data and actions; instruments are base tunings, and each instrument's
     * tunings are listed under the instrument's name.
     */
    public interface TuningListListener {
        List<TuningRegistry.Tuning> getInstruments();
        List<TuningRegistry.Tuning> getTunings(String instrumentName);
        /**
         * May return null; callers check for null before scrolling or matching.
         */
        String getSelectedTuning();
        void selectTuning(String tuningName);
        /**
         * The index counts the tuning's position among its instrument's tunings after a drag ends.
         */
        void moveTuning(String tuningName, int index);
        void moveInstrument(String instrumentName, int index);
        /**
         * Called after a swipe has already removed the row from the list.
         */
        void removeTuning(String tuningName);
        void removeInstrument(String instrumentName);
        void duplicateTuning(String instrumentName);
        void deleteInstrument(String instrumentName);
        void editInstrumentName(String instrumentName);
        void editTuning(String tuningName);
        /**
         * Comes from the tuning popup menu; the list itself is left unchanged here.
         */
        void deleteTuning(String tuningName);
    }

    /**
     * Adapter-to-view bridge, letting the static adapter reach the view's flags, scrolling and
     * listener without holding the view.
     */
    private interface AdapterCallbacks {
        String getSelectedName();
        void selectTuning(String name);
        boolean isSelectable();
        /**
         * firstPosition is the instrument row's position, and countInSection is the number of its
         * tunings.
         */
        void scrollToItem(String name, int firstPosition, int countInSection);
        boolean isEditable();
        void showTuningMenu(String name, View anchor);
        void showInstrumentMenu(String name, View anchor);
        void moveTuning(String name, int index);
        void moveInstrument(String name, int index);
        void onTuningSwiped(String name);
        void onInstrumentSwiped(String name);
    }
}
