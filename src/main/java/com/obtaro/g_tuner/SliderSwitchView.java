/*
 * Builds a two-label switch from XML attributes by inflating a horizontal or vertical layout, then
 * placing a slit track and a slider over the selected label with ConstraintSet connections.
 * Touches go through a GestureDetector. On an enabled view a down restores full visibility and
 * restarts the fade timer, and a single tap flips selectedIndex, animates the slider and notifies
 * the listener. The Debouncer later calls setDragging(false), which drives fadeAnimator toward
 * IDLE_LEVEL. Each animated value is stored in fadeLevel and turned into per-view alphas by
 * updateAlphas. select() changes the item from code without a transition and reports the change as
 * non-interactive.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * A two-item switch with an optional title. A tap toggles the selection, and after a fade
 * delay without a touch the labels and slider fade to a dim idle level.
 */
final class SliderSwitchView extends FrameLayout {

    /**
     * Fade level the view settles to when it is idle.
     */
    private static final float IDLE_LEVEL = (float) Math.sqrt(0.1);

    /**
     * An orientation of the slider and labels
     */
    private int orientation = 0; // horizontal

    /**
     * 0 places the slit before the labels, above them when horizontal and left of them when
     * vertical; any other value places it after them.
     */
    private int slitPlacement = 0;

    /**
     * A toggling listener of this view
     */
    private SwitchListener switchListener = null;

    /**
     * A view containing the constraint layout family hierarchy of this view
     */
    private ConstraintLayout constraintLayout;
    /**
     * Found in readAttributes after inflation; every method that touches these views relies on
     * that having run in the constructor.
     */
    private TextView titleView;
    private TextView item1View;
    private TextView item2View;

    /**
     * The slider marks the selected item, and the slit is the track spanning both items; the
     * slider takes its thickness from the slit.
     */
    private View sliderView;
    private View slitView;


    /**
     * Item indexes {0, 1} in the order items are defined in the layout
     */
    private int selectedIndex;

    /**
     * Delay before the view fades out after an interaction; 0 disables the fading
     */
    private int fadeDelay = 0;

    /**
     * Fires setDragging(false), which starts the fade. It is scheduled only when fadeDelay > 0, so
     * 0 leaves the view at full visibility.
     */
    private final Debouncer delayedFade = new Debouncer(new Runnable() {
        @Override
        public void run() {
            setDragging(false);
        }
    });

    /**
     * 1.0 is fully shown. The idle level IDLE_LEVEL ≈ 0.316 squares to 0.1, so an idle selected
     * label ends at alpha 0.1. This must start equal to the animator's initial value.
     */
    private float fadeLevel = 1.0f; // ~ alpha of the highlighted label
    /**
     * Every animated value reaches the views only through this listener, which stores it in
     * fadeLevel before recomputing the alphas.
     */
    private FloatAnimator fadeAnimator = new FloatAnimator(1.0f, new FloatAnimator.ValueListener() {
        @Override
        public void onValue(float newValue) {
            fadeLevel = newValue;
            updateAlphas();
        }
    });

    /**
     * Built during field initialization, which runs after the super constructor, so getContext()
     * already returns the view's context here.
     */
    private final GestureDetector gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false on a disabled view leaves the down unclaimed by the detector, so
            // onTouchEvent hands it to the FrameLayout handling and the view does not wake up.
            if (SliderSwitchView.this.isEnabled()) {
                setDragging(true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Flips between the two indexes; interactive true makes the slider move with a
            // transition and tells the listener the change came from a tap.
            selectIndex(selectedIndex == 0 ? 1 : 0, true);
            return true;
        }
    });

    /**
     * Only the two-argument constructor exists, and readAttributes must run here because every
     * other method uses the views it finds.
     */
    public SliderSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    /**
     * A null listener is allowed; the change is then not reported.
     */
    private void notifyListener(boolean interactive) {
        if (switchListener != null) {
            switchListener.onSwitchChanged(selectedIndex, interactive);
        }
    }

    /**
     * Stores the index first, because updateSliderPosition and notifyListener both read
     * selectedIndex, and the listener runs only after the slider and alphas reflect the new
     * choice.
     */
    private void selectIndex(int index, boolean interactive) {
        selectedIndex = index;
        updateSliderPosition(interactive);
        notifyListener(interactive);
    }

    /**
     * Reads all attributes and recycles the TypedArray before inflating, because orientation picks
     * the layout file and applyLayoutConstraints reads orientation, slitPlacement and
     * selectedIndex.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SliderSwitchView);
        orientation = a.getInteger(5, 0);
        slitPlacement = a.getInteger(6, 0);
        // The initial selection must be known before applyLayoutConstraints, which anchors the
        // slider to the selected item.
        selectedIndex = a.getInteger(2, 0);
        fadeDelay = a.getInteger(1, 0);
        final String title = a.getString(7);
        final String itemText1 = a.getString(3);
        final String itemText2 = a.getString(4);
        // getDimension returns pixels, so the size is later applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        final float labelTextSize = a.getDimension(0, getResources().getDimensionPixelSize(R.dimen.smallTextSize));
        a.recycle();

        // Any orientation other than 0 uses the vertical layout, matching the else branches in
        // applyLayoutConstraints.
        if (orientation == 0) {
            inflate(getContext(), R.layout.view_slider_switch, this);
        } else {
            inflate(getContext(), R.layout.view_slider_switch_vertical, this);
        }
        // Must be found before applyLayoutConstraints, which clones this layout's constraints and
        // writes them back.
        constraintLayout = this.findViewById(R.id.constraintLayout);

        applyLayoutConstraints();

        titleView = this.findViewById(R.id.title);
        item1View = this.findViewById(R.id.textItem1);
        item2View = this.findViewById(R.id.textItem2);
        sliderView = this.findViewById(R.id.slider);
        slitView = this.findViewById(R.id.slit);
        // The title is included, so setLabelTextSize resizes it together with both items.
        labelViews = new TextView[]{titleView, item1View, item2View};

        titleView.setText(title);
        item1View.setText(itemText1);
        item2View.setText(itemText2);
        // The views must be found first. With fadeLevel still at 1.0, this shows everything
        // fully.
        updateAlphas();

        // GONE makes ConstraintLayout treat the title as a zero-size point, so the item chain
        // starts where the title would have.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }

        setLabelTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
    }

    /**
     * Lays the labels out one after another along the main axis, stretches the slit from the first
     * item's start to the second item's end, and fits the slider to the selected item along that
     * axis and to the slit across it.
     */
    private void applyLayoutConstraints() {
        int itemId = this.selectedIndex == 0 ? R.id.textItem1 : R.id.textItem2;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this.constraintLayout);

        final int[] wrapContentIds = new int[] {R.id.title, R.id.textItem1, R.id.textItem2};
        for (int id : wrapContentIds) {
            constraintSet.constrainWidth(id, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainHeight(id, ConstraintSet.WRAP_CONTENT);
        }

        // The slit's thickness across the main axis is the smallPadding dimension; along the main
        // axis it stretches between its constraints.
        final int slitSquareSize =  getResources().getDimensionPixelSize(R.dimen.smallPadding);

        if (orientation == 0) {
            // Slit width -> match constraint width
            constraintSet.constrainWidth(R.id.slit, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainHeight(R.id.slit, slitSquareSize);
        } else {
            constraintSet.constrainWidth(R.id.slit, slitSquareSize);
            // Slit height -> match constraint height
            constraintSet.constrainHeight(R.id.slit, ConstraintSet.MATCH_CONSTRAINT);
        }
        // MATCH_CONSTRAINT on both axes makes the slider's size come entirely from the four edges
        // connected below.
        constraintSet.constrainWidth(R.id.slider, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(R.id.slider, ConstraintSet.MATCH_CONSTRAINT);

        if (orientation == 0) {
            // horizontal
            constraintSet.connect(R.id.title, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(R.id.textItem1, ConstraintSet.LEFT, R.id.title, ConstraintSet.RIGHT);
            constraintSet.connect(R.id.textItem2, ConstraintSet.LEFT, R.id.textItem1, ConstraintSet.RIGHT);

            constraintSet.connect(R.id.slit, ConstraintSet.LEFT, R.id.textItem1, ConstraintSet.LEFT);
            constraintSet.connect(R.id.slit, ConstraintSet.RIGHT, R.id.textItem2, ConstraintSet.RIGHT);

            constraintSet.connect(R.id.slider, ConstraintSet.LEFT, itemId, ConstraintSet.LEFT);
            constraintSet.connect(R.id.slider, ConstraintSet.RIGHT, itemId, ConstraintSet.RIGHT);

            // Choosing which of slit and textItem1 is tied to the parent's top decides whether the
            // slit sits above or below the labels.
            if (slitPlacement == 0) {
                constraintSet.connect(R.id.slit, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(R.id.textItem1, ConstraintSet.TOP, R.id.slit, ConstraintSet.BOTTOM);
            } else {
                constraintSet.connect(R.id.textItem1, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(R.id.slit, ConstraintSet.TOP, R.id.textItem1, ConstraintSet.BOTTOM);
            }

            // Baseline alignment to textItem1 fixes the vertical position of the title and the
            // second item, so only textItem1 needs a top constraint.
            constraintSet.connect(R.id.title, ConstraintSet.BASELINE, R.id.textItem1, ConstraintSet.BASELINE);
            constraintSet.connect(R.id.textItem2, ConstraintSet.BASELINE, R.id.textItem1, ConstraintSet.BASELINE);

            // Tying both slider edges to the slit makes the slider exactly as tall as the slit.
            constraintSet.connect(R.id.slider, ConstraintSet.TOP, R.id.slit, ConstraintSet.TOP);
            constraintSet.connect(R.id.slider, ConstraintSet.BOTTOM, R.id.slit, ConstraintSet.BOTTOM);
        } else {
            // vertical
            constraintSet.connect(R.id.title, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(R.id.textItem1, ConstraintSet.TOP, R.id.title, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.textItem2, ConstraintSet.TOP, R.id.textItem1, ConstraintSet.BOTTOM);

            constraintSet.connect(R.id.slit, ConstraintSet.TOP, R.id.textItem1, ConstraintSet.TOP);
            constraintSet.connect(R.id.slit, ConstraintSet.BOTTOM, R.id.textItem2, ConstraintSet.BOTTOM);

            constraintSet.connect(R.id.slider, ConstraintSet.TOP, itemId, ConstraintSet.TOP);
            constraintSet.connect(R.id.slider, ConstraintSet.BOTTOM, itemId, ConstraintSet.BOTTOM);

            if (slitPlacement == 0) {
                // Each view's right side is cleared first, so a right constraint cloned from the
                // layout cannot also act on it and only the left edge set below positions it.
                constraintSet.clear(R.id.slit, ConstraintSet.RIGHT);
                constraintSet.clear(R.id.textItem1, ConstraintSet.RIGHT);
                constraintSet.clear(R.id.textItem2, ConstraintSet.RIGHT);
                constraintSet.clear(R.id.title, ConstraintSet.RIGHT);

                constraintSet.connect(R.id.slit, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                constraintSet.connect(R.id.textItem1, ConstraintSet.LEFT, R.id.slit, ConstraintSet.RIGHT);
                constraintSet.connect(R.id.textItem2, ConstraintSet.LEFT, R.id.slit, ConstraintSet.RIGHT);
                constraintSet.connect(R.id.title, ConstraintSet.LEFT, R.id.slit, ConstraintSet.RIGHT);
            } else {
                // Mirror of the other branch: each view's left constraint is cleared so only the
                // right edge set below positions it.
                constraintSet.clear(R.id.slit, ConstraintSet.LEFT);
                constraintSet.clear(R.id.textItem1, ConstraintSet.LEFT);
                constraintSet.clear(R.id.textItem2, ConstraintSet.LEFT);
                constraintSet.clear(R.id.title, ConstraintSet.LEFT);

                constraintSet.connect(R.id.slit, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                constraintSet.connect(R.id.textItem1, ConstraintSet.RIGHT, R.id.slit, ConstraintSet.LEFT);
                constraintSet.connect(R.id.textItem2, ConstraintSet.RIGHT, R.id.slit, ConstraintSet.LEFT);
                constraintSet.connect(R.id.title, ConstraintSet.RIGHT, R.id.slit, ConstraintSet.LEFT);
            }

            // Across the main axis the slider shares the slit's edges, so it is exactly as wide as
            // the slit.
            constraintSet.connect(R.id.slider, ConstraintSet.LEFT, R.id.slit, ConstraintSet.LEFT);
            constraintSet.connect(R.id.slider, ConstraintSet.RIGHT, R.id.slit, ConstraintSet.RIGHT);
        }

        constraintSet.applyTo(this.constraintLayout);
    }

    /**
     * Only the slider's main-axis edges are rewritten. beginDelayedTransition must come before
     * applyTo to animate the move, so taps slide while programmatic selections jump at once.
     */
    private void updateSliderPosition(boolean interactive) {
        if (interactive) {
            androidx.transition.TransitionManager.beginDelayedTransition(this);
        }
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this.constraintLayout);

        int itemId = this.selectedIndex == 0 ? R.id.textItem1 : R.id.textItem2;
        if (orientation == 0) {
            constraintSet.connect(R.id.slider, ConstraintSet.LEFT, itemId, ConstraintSet.LEFT);
            constraintSet.connect(R.id.slider, ConstraintSet.RIGHT, itemId, ConstraintSet.RIGHT);
        } else {
            constraintSet.connect(R.id.slider, ConstraintSet.TOP, itemId, ConstraintSet.TOP);
            constraintSet.connect(R.id.slider, ConstraintSet.BOTTOM, itemId, ConstraintSet.BOTTOM);
        }
        constraintSet.applyTo(this.constraintLayout);
        // Alphas depend on which item is selected, so they are refreshed after every move.
        updateAlphas();
    }

    /**
     * Reads fadeLevel and selectedIndex, so it must run after either changes. The selected label
     * and slider use the square of the level and dim faster than the title and slit, which scale
     * linearly.
     */
    private void updateAlphas() {
        final float squared = fadeLevel * fadeLevel;

        // Idle numbers (level ≈ 0.316): selected 0.1, other ≈ 0.079, slider 0.1, title ≈ 0.316,
        // slit ≈ 0.032. At 1.0 the other item is 0.25 and the slit 0.1.
        item1View.setAlpha(selectedIndex == 0 ? squared * 1.0f : fadeLevel * 0.25f);
        item2View.setAlpha(selectedIndex == 1 ? squared * 1.0f : fadeLevel * 0.25f);
        sliderView.setAlpha(squared);
        titleView.setAlpha(fadeLevel);
        slitView.setAlpha(fadeLevel * 0.10f);
    }

    /**
     * true snaps to full visibility and restarts the fade delay; false animates down to
     * IDLE_LEVEL.
     */
    synchronized void setDragging(boolean dragging) {
        if (dragging) {
            if (fadeLevel != 1.0f) {
                fadeAnimator.setValueImmediately(1.0f);
                updateAlphas();
            }
            if (fadeDelay > 0) {
                delayedFade.schedule(fadeDelay);
            }
        } else {
            // Skips starting an animation when the view already sits at the idle level.
            if (fadeLevel != IDLE_LEVEL) {
                // Integer division, so a fadeDelay below 3 gives 0. A full fade takes fadeDelay /
                // 3, scaled by the distance left. For example, fadeDelay 3000 from level ≈
                // 0.658 gives round(1000 * 0.5) = 500.
                int duration = fadeDelay / 3;
                duration = Math.round(duration * (fadeLevel - IDLE_LEVEL) / (1.0f - IDLE_LEVEL));
                fadeAnimator.animateTo(IDLE_LEVEL, duration);
            }
        }
    }

    /**
     * Filled in readAttributes, which setLabelTextSize depends on.
     */
    private TextView[] labelViews;
    public void setLabelTextSize(int unit, float size) {
        for (TextView textView : labelViews) {
            textView.setTextSize(unit, size);
        }
    }

    /**
     * Index 0 means the first item; any other value addresses the second.
     */
    public void setItemTextResource(int itemIndex, int resId) {
        TextView itemView = itemIndex == 0 ? item1View : item2View;
        itemView.setText(resId);
    }

    /**
     * Uses the same index rule as setItemTextResource; the title is never changed here.
     */
    public void setItemText(int itemIndex, CharSequence text) {
        TextView itemView = itemIndex == 0 ? item1View : item2View;
        itemView.setText(text);
    }

    /**
     * Replaces any previous listener; null stops notifications, since notifyListener checks for
     * it.
     */
    void setOnSwitchListener(SwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    /**
     * Starts the fade countdown on attach, so a view that is never touched still fades to idle.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (fadeDelay > 0) {
            delayedFade.schedule(fadeDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so the delayed fade does not run on a view that is no longer
        // shown.
        delayedFade.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; a down it claims keeps the following events coming
        // to this view.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // An up the detector did not consume is still claimed here instead of reaching the
        // FrameLayout handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    void select(int itemIndex) {
        // Equal indexes are skipped, so setting the current item neither rebuilds constraints nor
        // notifies the listener. A real change passes interactive false, so there is no transition
        // and the listener can tell it apart from a tap.
        if (selectedIndex != itemIndex) {
            selectIndex(itemIndex, false);
        }
    }

    /**
     * selection is the new index; interactive is true only for changes caused by a tap.
     */
    interface SwitchListener {
        void onSwitchChanged(int selection, boolean interactive);
    }
}
