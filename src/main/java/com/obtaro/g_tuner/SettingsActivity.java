/*
 * Builds a scrollable settings screen from rows that each mirror one stored Setting. A subclass
 * creates the store and the purchase manager, then adds switch and list rows in initSettings, and
 * each row writes user changes straight into its Setting. Store change notifications refresh the
 * row values. Both those and purchase events recompute every row's enabled state, since a row can
 * be gated by another row's switch or by a paid entitlement. List rows open a tagged dialog whose
 * content this activity supplies through the dialog callback, matched back to the row by that tag.
 * Listeners are attached in onStart and detached, with an async save, in onStop.
 */
package com.obtaro.g_tuner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import app.mathutil.Setting;
import app.mathutil.SettingsListener;
import app.mathutil.SettingsRoot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class SettingsActivity extends AppCompatActivity implements AlertDialogFragment.Callback {

    /**
     * One settings row bound to a Setting. It inflates the given layout into itself, looks up its
     * child views by id and keeps the control, the summary and the Setting's value in step. Its
     * enabled state comes from the Setting's lock flag, an optional switch row it depends on and
     * an optional paid entitlement.
     */
    public static abstract class SettingView<ValueType> extends FrameLayout {

        /**
         * Holds the looked-up child views. Any lookup yields null when the layout lacks that id;
         * the summary, icon and help button are null-checked before use, the title and control are
         * not.
         */
        private static class SettingViews {
            final TextView titleView;
            final TextView summaryView;
            final ImageView iconView;
            final View helpButton;
            final View controlView;
            SettingViews(View v, int title, int summary, int icon, int helpbtn, int control) {
                titleView = v.findViewById(title);
                summaryView = v.findViewById(summary);
                iconView = v.findViewById(icon);
                helpButton = v.findViewById(helpbtn);
                controlView = v.findViewById(control);
            }
        }

        private final SettingViews views;
        private final int iconResId;
        private final String helpText;
        private boolean enabled = true;
        /**
         * A weak reference, so the row does not keep the activity reachable; get() returns null
         * once the activity has been collected.
         */
        private final WeakReference<SettingsActivity> activityRef;
        private final Setting<ValueType> settingItem;

        private ControlListener controlListener = null;
        /**
         * Switch row whose enabled and checked state gates this row; null means no such
         * dependency.
         */
        private SettingView<Boolean> unlockDependency = null;
        /**
         * Entitlement that must be available from the purchase manager before this row is enabled;
         * null means none is needed.
         */
        private PaidItemManager.Entitlement paidItem = null;
        /**
         * Row tap handler installed only while the control is disabled, so tapping a locked row
         * shows its help instead. The enabled check makes a listener left over from an earlier
         * state do nothing.
         */
        private final View.OnClickListener helpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isControlEnabled()) return;
                showHelp();
            }
        };

        /**
         * Uses the standard child ids, so any layout passed here must use R.id.title, summary,
         * icon, helpButton and control.
         */
        protected SettingView(SettingsActivity activity, Setting<ValueType> settingItem,
                              int viewId, int titleId, int iconResId, int helpTextId) {
            this(activity, settingItem, viewId, titleId, iconResId, helpTextId,
                    R.id.title, R.id.summary, R.id.icon, R.id.helpButton, R.id.control);
        }

        protected SettingView(SettingsActivity activity, Setting<ValueType> settingItem,
                              int viewId, int titleId, int iconResId, int helpTextId,
                              int titleViewId, int summaryViewId, int iconViewId,
                              int helpButtonId, int controlViewId) {
            super(activity);
            this.activityRef = new WeakReference<SettingsActivity>(activity);
            this.settingItem = settingItem;
            // Attaches the inflated layout as this frame's child, so the findViewById calls below
            // search inside it.
            FrameLayout.inflate(activity, viewId, this);
            views = new SettingViews(this, titleViewId, summaryViewId,
                    iconViewId, helpButtonId, controlViewId);

            views.titleView.setText(activity.getString(titleId));
            // Runs formatValue while subclass constructors have not yet finished, so a subclass's
            // formatValue must not rely on fields those constructors assign.
            refreshSummary();

            this.iconResId = iconResId;
            if (views.iconView != null) {
                // iconResId is the row icon and the help dialog icon. 0 hides the icon.
                if (iconResId != 0) {
                    views.iconView.setImageDrawable(AppCompatResources.getDrawable(activity, iconResId));
                } else {
                    views.iconView.setVisibility(View.GONE);
                }
            }

            // A help text id of 0 means no help: the help button is hidden, and showHelpDialog
            // returns early on the null message.
            if (helpTextId != 0) {
                this.helpText = activity.getString(helpTextId);
            } else {
                this.helpText = null;
            }
            if (views.helpButton != null) {
                if (this.helpText != null) {
                    views.helpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp();
                        }
                    });
                } else {
                    views.helpButton.setVisibility(View.GONE);
                }
            }

            // Deferred to a later turn of the creating thread's looper, so subclass fields such as
            // the list options exist before readValue and writeValue use them. The stored value is
            // written before the change callback is bound, so this first write is not fed back
            // into the Setting. The row click handler is then picked for the current enabled
            // state.
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    writeValue(views.controlView, getSettingItem().getValue());
                    bindCallback(views.controlView, new ValueCallback() {
                        @Override
                        public void onValueChanged() {
                            Setting<ValueType> item = getSettingItem();
                            // Each user change is written to the Setting at once, with no confirm
                            // step; list rows undo a cancelled dialog by writing their saved index
                            // back through this same path.
                            item.setValue(readValue(views.controlView));
                            refreshSummary();
                        }
                    });
                    setOnClickListener(getClickListener(isControlEnabled()));
                }
            });
        }

        /**
         * Passes the row icon and the current title text; showHelpDialog drops the request when
         * helpText is null.
         */
        private void showHelp() {
            getActivity().showHelpDialog(SettingView.this,
                    iconResId, views.titleView.getText().toString(), helpText);
        }

        /**
         * Returns the click listener for this element.
         * @param enabled Current state of this element.
         * @return OnClickListener, or null while the control is enabled.
         */
        View.OnClickListener getClickListener(boolean enabled) {
            // In this base class an enabled row gets no row click handler, because the control
            // takes input itself. Subclasses return their own handler for the enabled case.
            if (enabled) {
                return null;
            }
            return helpClickListener;
        }

        /**
         * Contract for a control type: bindCallback must invoke the callback on every user change,
         * readValue and writeValue convert between the control and a value, and formatValue gives
         * the summary text, or null to hide the summary.
         */
        protected abstract void bindCallback(View control, ValueCallback callback);
        protected abstract ValueType readValue(View control);
        protected abstract void writeValue(View control, ValueType value);
        protected abstract String formatValue(ValueType value);

        /**
         * Pulls the stored value into the control and summary; used when the store reports a
         * change made elsewhere.
         */
        protected void refreshValue() {
            writeValue(views.controlView, settingItem.getValue());
            refreshSummary();
        }
        /**
         * When a dependency row is set, its own enabled state AND its checked value decide, in
         * place of the lock flag. A paid item then also needs billing ready and the item
         * available. Example: dependency enabled but unchecked gives false; a paid item with
         * getPurchases() null skips the paid check.
         */
        public void refreshEnabled() {
            boolean enabled = settingItem.isLocked() == false;
            PaidItemManager billing = getActivity().getPurchases();

            if (unlockDependency != null) {
                enabled = unlockDependency.isControlEnabled() && unlockDependency.getValue();
            }
            if (paidItem != null && billing != null) {
                boolean availability = billing.isReady() && billing.isItemAvailable(paidItem);
                enabled = enabled && availability;
            }
            setControlEnabled(enabled);
        }
        /**
         * A null summary from formatValue hides the view, as switch rows do.
         */
        protected void refreshSummary() {
            if (views.summaryView != null) {
                String summary = formatValue(settingItem.getValue());
                if (summary != null) {
                    views.summaryView.setText(summary);
                    views.summaryView.setVisibility(View.VISIBLE);
                } else {
                    views.summaryView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Cause of a disabled state, as reported by getReasonOfLock.
         */
        public enum LockReason {
            MISSING_PAID_ITEM,
            SETTING_DEPENDENCY,
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        /**
         * Returns null once the weakly held activity has been collected.
         */
        protected SettingsActivity getActivity() {
            return this.activityRef.get();
        }
        public boolean isControlEnabled() {
            return enabled;
        }
        protected Setting<ValueType> getSettingItem() {
            return settingItem;
        }

        public SettingView<Boolean> getSettingViewForUnlock() {
            return unlockDependency;
        }
        public PaidItemManager.Entitlement getPaidItemForUnlock() {
            return paidItem;
        }
        /**
         * The paid-item check runs first, so a row blocked both ways reports MISSING_PAID_ITEM.
         * Returns null when neither applies, including when only the Setting's own lock flag
         * disables the row, or when there is no purchase manager.
         */
        public LockReason getReasonOfLock() {
            if (paidItem != null) {
                PaidItemManager billing = getActivity().getPurchases();
                if (billing != null && (! billing.isReady() || ! billing.isItemAvailable(paidItem))) {
                    return LockReason.MISSING_PAID_ITEM;
                }
            }
            if (unlockDependency != null) {
                if (! unlockDependency.isControlEnabled() || ! unlockDependency.getValue()) {
                    return LockReason.SETTING_DEPENDENCY;
                }
            }
            return null;
        }
        /**
         * Reads the control, not the Setting; for list rows this is the currently selected option.
         */
        public ValueType getValue() {
            return readValue(getControlView());
        }
        protected View getControlView() {
            return views.controlView;
        }
        protected TextView getTitleView() {
            return views.titleView;
        }
        TextView getSummaryView() {
            return views.summaryView;
        }
        ImageView getIconView() {
            return views.iconView;
        }
        View getHelpButton() {
            return  views.helpButton;
        }

        /**
         * Stores the value first, then redraws the control and summary from the Setting.
         */
        public void setValue(ValueType value) {
            settingItem.setValue(value);
            refreshValue();
        }
        public void setControlListener(ControlListener listener) {
            this.controlListener = listener;
        }
        /**
         * The dependency is not observed. This row is re-evaluated only when refreshEnabled runs
         * again, which refreshAllSettings does on store and purchase events.
         */
        public void setSettingViewForUnlock(SettingView<Boolean> setting) {
            this.unlockDependency = setting;
            refreshEnabled();
        }
        public void setPaidItemForUnlock(PaidItemManager.Entitlement item) {
            applyPaidItem(item, true);
        }
        /**
         * Stores the entitlement and recomputes the enabled state at once.
         */
        public void applyPaidItem(PaidItemManager.Entitlement item, boolean refresh) {
            this.paidItem = item;
            refreshEnabled();
        }
        /**
         * Acts only on a real change. It toggles the control, dims the icon and summary to 25%
         * opacity, notifies the control listener, and swaps the row click handler, so a disabled
         * row opens help.
         */
        public void setControlEnabled(boolean enable) {
            if (this.enabled != enable) {
                this.enabled = enable;

                View control = getControlView();
                if (control != null) {
                    // Animates the layout change inside the control's parent.
                    if (control.getParent() instanceof ViewGroup) {
                        TransitionManager.beginDelayedTransition((ViewGroup) control.getParent());
                    }
                    control.setEnabled(this.enabled);
                }

                float alpha = this.enabled ? 1.0f : 0.25f;
                View[] otherViews = { views.iconView, views.summaryView };
                for (View v : otherViews) {
                    if (v != null) v.setAlpha(alpha);
                }

                if (controlListener != null) {
                    controlListener.onControlChanged(this, this.enabled);
                }

                setOnClickListener(getClickListener(enable));
            }
        }
        interface ValueCallback {
            void onValueChanged();
        }
    }

    /**
     * Switch row: the value is the checked state, tapping an enabled row toggles the switch, and
     * no summary is shown.
     */
    @SuppressLint("ViewConstructor")
    public static class SwitchSettingView extends SettingView<Boolean> {
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompoundButton switchControl = (CompoundButton)getControlView();
                if (switchControl != null) {
                    // toggle fires the checked-change listener bound in bindCallback, which stores
                    // the new value.
                    switchControl.toggle();
                }
            }
        };
        public SwitchSettingView(SettingsActivity activity,
                                 Setting<Boolean> settingItem,
                                 int viewId, int titleId, int iconResId, int helpTextId) {
            super(activity, settingItem, viewId, titleId, iconResId, helpTextId,
                    R.id.title, R.id.summary, R.id.icon, R.id.helpButton, R.id.control);
        }

        @Override
        View.OnClickListener getClickListener(boolean enabled) {
            if (enabled) {
                return clickListener;
            }
            return super.getClickListener(false);
        }

        @Override
        protected void bindCallback(View control, final ValueCallback callback) {
            ((CompoundButton)control).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            callback.onValueChanged();
                        }
                    });
        }

        @Override
        public Boolean readValue(View control) {
            return ((CompoundButton)control).isChecked();
        }

        @Override
        public void writeValue(View control, Boolean value) {
            ((CompoundButton)control).setChecked(value);
        }

        /**
         * Null keeps the summary view hidden.
         */
        @Override
        public String formatValue(Boolean value) {
            return null;
        }
    }

    /**
     * Row that picks one value from a fixed option array through a dialog. The choice lives as an
     * index into a private copy of the options, and the control view itself holds no value.
     */
    @SuppressLint("ViewConstructor")
    public static abstract class ListSettingView<T> extends SettingView<T> {
        private final T[] options;
        /**
         * Index into options; every write sets it to an existing position.
         */
        private int selectedIndex;
        /**
         * When true, the dialog gets no buttons and closes on the first pick; when false, it has
         * OK and Cancel, and Cancel reverts the pick.
         */
        private boolean closeOnSelect;
        /**
         * Set by bindCallback in the posted setup; before that, setIndex changes the index without
         * storing anything.
         */
        private ValueCallback callback;
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        };

        /**
         * Dialog currently shown by this row, or null.
         */
        private AlertDialogFragment dialog;

        public ListSettingView(SettingsActivity activity,
                               Setting<T> settingItem,
                               int titleId, int iconResId, int helpTextId, T[] opts) {
            this(activity, settingItem, titleId, iconResId, helpTextId, opts,
                    R.layout.setting_view_list, R.id.dropDownButton);
        }
        public ListSettingView(SettingsActivity activity,
                               Setting<T> settingItem,
                               int titleId, int iconResId, int helpTextId, T[] opts,
                               int viewId, int controlId) {
            super(activity, settingItem, viewId, titleId, iconResId, helpTextId,
                    R.id.title, R.id.summary, R.id.icon, R.id.helpButton, controlId);
            closeOnSelect = false;
            // Works on a copy, so later changes to the caller's array do not affect the row.
            this.options = Arrays.copyOf(opts, opts.length);
            selectedIndex = 0;
            T def = settingItem.getDefault();
            // Starts at the default's index. The loop does not break, so the last match wins, and
            // 0 is kept if the default is absent. Example: options {1, 2, 3}, default 2 gives
            // index 1; the posted writeValue then replaces it with the stored value.
            for (int n = 0; n < opts.length; ++n) {
                if (opts[n].equals(def)) {
                    selectedIndex = n;
                }
            }
            getControlView().setOnClickListener(clickListener);
        }
        @Override
        View.OnClickListener getClickListener(boolean enabled) {
            if (enabled) {
                return clickListener;
            }
            return super.getClickListener(false);
        }

        @Override
        protected void bindCallback(View control, ValueCallback callback) {
            this.callback = callback;
        }

        /**
         * Ignores the control argument and returns the selected option.
         */
        @Override
        public T readValue(View control) {
            return options[selectedIndex];
        }

        /**
         * Picks the first equal option. A value outside the options throws, for instance during
         * the posted initial write or a later refreshValue.
         */
        @Override
        public void writeValue(View control, T value) {
            for (int n = 0; n < options.length; ++n) {
                if (options[n].equals(value)) {
                    selectedIndex = n;
                    return;
                }
            }
            throw new RuntimeException("Invalid value: " + value.toString());
        }

        /**
         * Also dims the control itself, which the base class leaves at full opacity.
         */
        @Override
        public void setControlEnabled(boolean enable) {
            super.setControlEnabled(enable);
            View control = getControlView();
            if (control != null) {
                control.setAlpha(enable ? 1.0f : 0.25f);
            }
        }

        public void setCloseDialogOnSelect(boolean enable) {
            closeOnSelect = enable;
        }

        /**
         * Only a real change invokes the callback, so re-picking the current option does not
         * rewrite the Setting.
         */
        private void setIndex(int index) {
            if (selectedIndex != index) {
                selectedIndex = index;
                if (callback != null) callback.onValueChanged();
            }
        }

        /**
         * Returns to the index saved when the dialog opened, writing that value back to the
         * Setting through the callback.
         */
        public void restoreIndex() {
            setIndex(savedIndex);
        }
        private int savedIndex = 0;

        /**
         * Saves the current index for Cancel. The tag carries the setting key, so the activity's
         * dialog callbacks can find this row again and build the option list in getContentView.
         */
        public void showDialog() {
            savedIndex = selectedIndex;
            AlertDialogFragment.Builder builder =
                    AlertDialogFragment.builder(getContext(), getDialogTag(this));
            if (! closeOnSelect) {
                builder.setPositiveButton(R.string.ok)
                        .setNegativeButton(R.string.cancel);
            }
            dialog = builder.build();
            dialog.show(getActivity().getSupportFragmentManager());
        }
        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
        /**
         * Lists each option with a check button. A pick takes effect at once through setIndex,
         * before the dialog's buttons are pressed.
         */
        private RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                private final View.OnClickListener rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectView(v);
                    }
                };
                private final View.OnClickListener checkClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Treats the check button's parent as the row.
                        selectView((View) v.getParent());
                    }
                };
                // v is a row, and its parent is the list, so only the rows currently present get
                // their check updated; rows bound later take it from selectedIndex in
                // onBindViewHolder.
                private void selectView(View v) {
                    ViewGroup group = (ViewGroup)v.getParent();
                    int size = group.getChildCount();
                    for (int n = 0; n < size; ++n) {
                        View child = group.getChildAt(n);
                        CompoundButton checkView = child.findViewById(R.id.buttonCheck);
                        if (checkView == null) continue;
                        checkView.setChecked(child == v);
                    }
                    // Adapter position stored on the row by onBindViewHolder.
                    int newIndex = (Integer)v.getTag();
                    setIndex(newIndex);
                    if (closeOnSelect) {
                        dismissDialog();
                    }
                }

                @Override
                public int getItemCount() {
                    return options.length;
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View itemView = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_list_setting_view, parent, false);
                    itemView.setOnClickListener(rowClickListener);
                    itemView.findViewById(R.id.buttonCheck).setOnClickListener(checkClickListener);
                    return new RecyclerView.ViewHolder(itemView) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    View itemView = holder.itemView;
                    CompoundButton checkView = itemView.findViewById(R.id.buttonCheck);
                    TextView labelView = itemView.findViewById(R.id.textLabel);
                    // Read back by selectView as the chosen index.
                    itemView.setTag(position);

                    T item = options[position];
                    String text = formatValue(item);
                    // The default option's label is wrapped in the default-notation format string
                    // around the formatValue text.
                    T defaultValue = getSettingItem().getDefault();
                    if (defaultValue.equals(item)) {
                        text = getContext().getString(R.string.setting_format_defaultSettingNotation, text);
                    }
                    labelView.setText(text);
                    checkView.setChecked(position == selectedIndex);
                }
            };
        }
        /**
         * Built from the setting key, so findListSetting can map a dialog back to its row. The
         * help dialog's tag never starts with this prefix.
         */
        private static String getDialogTag(ListSettingView<?> listSetting) {
            return "listSetting:" + listSetting.getSettingItem().getKey();
        }
    }

    /**
     * Called by setControlEnabled after each actual change of a row's enabled state.
     */
    public interface ControlListener {
        void onControlChanged(SettingView<?> control, boolean enabled);
    }

    /**
     * Scans only the container's direct children and returns the first list row with a matching
     * tag, or null, as for the help dialog.
     */
    private ListSettingView<?> findListSetting(String dialogTag) {
        int count = container.getChildCount();
        for (int n = 0; n < count; ++n) {
            View v = container.getChildAt(n);
            if (! (v instanceof ListSettingView<?>)) continue;
            ListSettingView<?> listView = (ListSettingView<?>)v;
            if (ListSettingView.getDialogTag(listView).equals(dialogTag)) {
                return listView;
            }
        }
        return null;
    }
    /**
     * A null set refreshes every row's value; otherwise only rows whose Setting the set contains.
     */
    private void refreshSettingViews(Set<Setting<?>> settingItems) {
        int count = container.getChildCount();
        for (int n = 0; n < count; ++n) {
            View view = container.getChildAt(n);
            if (! (view instanceof  SettingView<?>)) continue;
            SettingView<?> settingView = (SettingView<?>)view;
            if (settingItems == null || settingItems.contains(settingView.getSettingItem())) {
                settingView.refreshValue();
            }
        }
        // A row may unlock on another row's value, so every enabled state follows the new values.
        refreshAllSettings();
    }

    /**
     * Created in onCreate; onStart and onStop use it without a null check.
     */
    private SettingsRoot settingsStore;
    /**
     * May be null when the subclass has no purchases; every use in this class checks for that.
     */
    private PaidItemManager purchases;
    /**
     * Vertical holder of all rows in the order they were added; every row lookup scans its
     * children.
     */
    private LinearLayout container;

    /**
     * Receives the Settings changed in the store and refreshes just those rows, then all enabled
     * states.
     */
    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(Set<Setting<?>> settingsChanged) {
            refreshSettingViews(settingsChanged);
        }
    };

    /**
     * Any billing event can change whether an entitlement is available, so each one recomputes all
     * enabled states.
     */
    private final PaidItemManager.ListenerAdapter purchaseListener =
            new PaidItemManager.ListenerAdapter() {
        @Override
        public void onReady(PaidItemManager billing) {
            refreshAllSettings();
        }

        @Override
        public void onProductUpdated(PaidItemManager billing, PaidItemManager.Product product, boolean available) {
            refreshAllSettings();
        }

        @Override
        public void onItemUpdated(PaidItemManager billing, PaidItemManager.Entitlement item,
                      boolean available) {
            refreshAllSettings();
        }
    };

    /**
     * Hooks for subclasses. getScreenOrientation returns an ActivityInfo orientation constant, and
     * UNSPECIFIED leaves the orientation unchanged.
     */
    protected abstract SettingsRoot createSettingsStore();
    protected abstract PaidItemManager createPurchases();
    protected abstract void initSettings();
    protected abstract int getScreenOrientation();

    protected void addSettingView(View view) {
        container.addView(view);
    }
    /**
     * Returns the row so callers can attach a dependency, paid item or listener.
     */
    protected SettingView<Boolean> addSwitchSetting(int titleId, int iconResId, int helpTextId,
                                                    Setting<Boolean> settingItem) {
        SwitchSettingView view = new SwitchSettingView(this, settingItem, R.layout.setting_view_switch,
                titleId, iconResId, helpTextId);
        addSettingView(view);
        return view;
    }
    /**
     * labels is parallel to options by index; a null array uses toString. Example: options {A, B}
     * and labels {"x", "y"} show "y" for B. A value not in options throws AssertionError.
     */
    protected <T> SettingView<T> addListSetting(
            int titleId, final int iconResId, int helpTextId,
            Setting<T> settingItem, final T[] options, final String[] labels) {
        ListSettingView<T> view = new ListSettingView<T>(this,
                settingItem, titleId, iconResId, helpTextId, options) {
            @Override
            public String formatValue(T value) {
                if (labels == null) {
                    return value.toString();
                }
                for (int n = 0; n < options.length; ++n) {
                    if (options[n].equals(value)) {
                        return labels[n];
                    }
                }
                throw new AssertionError("Invalid value: " + value.toString());
            }
        };
        addSettingView(view);
        return view;
    }
    /**
     * A fresh list on each call, in add order, skipping plain views added through addSettingView.
     */
    protected List<SettingView<?>> getSettingViews() {
        List<SettingView<?>> list = new ArrayList<>();
        int count = container.getChildCount();
        for (int n = 0; n < count; ++n) {
            View view = container.getChildAt(n);
            if (! (view instanceof SettingView<?>)) continue;
            list.add((SettingView<?>)view);
        }
        return list;
    }

    protected SettingsRoot getSettingsStore() {
        return settingsStore;
    }
    protected PaidItemManager getPurchases() {
        return purchases;
    }

    /**
     * Supplies dialog content: a list row's tag gets a vertical RecyclerView over that row's
     * options, and any other tag gets null.
     */
    @Override
    public View getContentView(String tag, Bundle bundle) {
        ListSettingView<?> listSetting = findListSetting(tag);
        if (listSetting != null) {
            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setAdapter(listSetting.createAdapter());
            recyclerView.setLayoutManager(
                    new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            return recyclerView;
        }
        return null;
    }

    @Override
    public void onDialogCreated(String tag, Bundle bundle, Dialog dialog) {

    }

    @Override
    public AlertDialogFragment.Placeholder getCustomContent(String tag, Bundle bundle) {
        return null;
    }

    /**
     * Help dialog results are ignored. For a list dialog, the Negative button restores the index
     * saved when it opened, because picks were already applied; any other result keeps them.
     */
    @Override
    public void onDialogResult(String tag, Bundle bundle, AlertDialogFragment.ButtonResult buttonResult) {
        if (tag.equals("helpDialog")) {
            return;
        }
        ListSettingView<?> listSetting = findListSetting(tag);
        if (listSetting != null) {
            if (buttonResult == AlertDialogFragment.ButtonResult.Negative) {
                listSetting.restoreIndex();
            }
        }
    }

    /**
     * Clears the row's dialog reference once the dialog goes away.
     */
    @Override
    public void onDialogDismissed(String tag) {
        ListSettingView<?> listSetting = findListSetting(tag);
        if (listSetting != null) {
            listSetting.dismissDialog();
        }
    }

    /**
     * The container is built before initSettings because rows are added to it. The store and
     * purchases are created first so the getters return them there. The purchase listener is
     * attached here once and removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int orientation = getScreenOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(scroll);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        settingsStore = createSettingsStore();
        purchases = createPurchases();
        if (purchases != null) purchases.addListener(purchaseListener);

        initSettings();
    }
    @Override
    protected void onDestroy() {
        if (purchases != null) purchases.removeListener(purchaseListener);
        super.onDestroy();
    }
    /**
     * Walks the rows in add order, so a row whose dependency comes later reads that dependency's
     * enabled state from before this pass.
     */
    protected void refreshAllSettings() {
        for (SettingView<?> view : getSettingViews()) {
            view.refreshEnabled();
        }
    }
    /**
     * The "helpDialog" tag is what onDialogResult checks for; an icon of 0 and a null title are
     * left out.
     */
    public void showHelpDialog(SettingView<?> view,
                               int iconResId, String title, String message) {
        if (message == null) return;

        AlertDialogFragment.Builder builder =
                AlertDialogFragment.builder(this, "helpDialog");
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        AlertDialogFragment dialog = builder
                .setMessage(message)
                .setPositiveButton(R.string.close)
                .build();
        dialog.show(getSupportFragmentManager());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up button closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Connects billing, starts listening to the store and reloads every row from it, which also
     * recomputes all enabled states.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (purchases != null) purchases.connect();
        settingsStore.addListener(settingsListener);
        refreshSettingViews(null);
    }
    /**
     * Undoes onStart in reverse and saves the store on every stop.
     */
    @Override
    protected void onStop() {
        settingsStore.removeListener(settingsListener);
        settingsStore.saveAsync();
        if (purchases != null) purchases.disconnect();
        super.onStop();
    }
}
