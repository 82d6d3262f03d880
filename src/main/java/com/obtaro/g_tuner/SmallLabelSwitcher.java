package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * A small text view that switch on calling {@link #showLabel(int)} or {@link #setSwitch(int)}.
 * Depending on the selection change it animates sliding from up or down.
 */
public final class SmallLabelSwitcher extends ViewSwitcher {
    public SmallLabelSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_small_label_switcher, this);
        labels = new TextView[] {
                findViewById(R.id.label1),
                findViewById(R.id.label2)
        };

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SmallLabelSwitcher);
        // A missing attribute gives null text.
        labels[0].setText(a.getText(0));
        labels[1].setText(a.getText(1));
        a.recycle();
    }

    /**
     * @param index an index of the label that will be shown.
     */
    public void showLabel(int index) {
        View currentView = this.getCurrentView();
        // index must be 0 or 1. From the first label the switcher goes forward sliding up,
        // otherwise backward sliding down. With two children, both directions reach the other
        // label.
        if (this.labels[index] != currentView) {
            if (this.labels[0] == currentView) {
                this.setInAnimation(this.getContext(), R.anim.slide_in_up);
                this.setOutAnimation(this.getContext(), R.anim.slide_out_up);
                this.showNext();
            } else {
                this.setInAnimation(this.getContext(), R.anim.slide_in_down);
                this.setOutAnimation(this.getContext(), R.anim.slide_out_down);
                this.showPrevious();
            }
        }
    }

    public void setLabelText(int index, String text) {
        labels[index].setText(text);
    }

    /**
     * Instantly switches to the visible label without animation.
     * @param index of the label
     */
    public void setSwitch(int index) {
        if (labels[index] != this.getCurrentView()) {
            // Uses index as a child position, so label1 and label2 must be the switcher's first
            // and second children.
            this.setInAnimation(null);
            this.setOutAnimation(null);
            this.setDisplayedChild(index);
        }
    }

    private TextView[] labels;
}
