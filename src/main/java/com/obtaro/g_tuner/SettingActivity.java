/*
 * Builds the tuner's settings screen. initSettings adds switch and list rows, each bound to a
 * setting from TunerSettings, and marks some as unlocked only by the expert purchase option. The
 * store comes from createSettingsStore, and getTunerSettings casts it back. While the activity is
 * started, a listener refreshes every row on any settings change. The options menu offers
 * restoring defaults through a confirmation dialog. Help for a locked row explains why it is
 * locked and, when a purchase is missing, offers to open the purchase screen through
 * onDialogResult.
 */
package com.obtaro.g_tuner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.mathutil.Setting;
import app.mathutil.SettingNode;
import app.mathutil.SettingsListener;
import app.mathutil.SettingsRoot;

import java.util.Locale;
import java.util.Set;

public class SettingActivity extends SettingsActivity implements AlertDialogFragment.Callback {
	/**
	 * Holds the rows returned by the add calls; initSettings fills it.
	 */
	private static class SettingItems {
		SettingsActivity.SettingView<Boolean> beepSound;
		SettingsActivity.SettingView<Boolean> quickTune;
		SettingsActivity.SettingView<Boolean> pitchData;
		SettingsActivity.SettingView<Float> highPrecision;
		SettingsActivity.SettingView<Boolean> powerSaving;
	}

	private final SettingItems settings = new SettingItems();
	/**
	 * A change to any setting redraws all the rows, not only the changed ones.
	 */
	private final SettingsListener settingsListener = new SettingsListener() {
		@Override
		public void onSettingsChanged(Set<Setting<?>> changed) {
			refreshAllSettings();
		}
	};

	/**
	 * The restore dialog currently shown, or null. It is kept so that a second request and
	 * onDestroy can dismiss it.
	 */
	@Nullable
	private AlertDialog dialog = null;

	@Override
	protected int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	@Override
	protected void initSettings() {
		final TunerSettings settingStore = getTunerSettings();
		// 音を鳴らす
		settings.beepSound = addSwitchSetting(
				R.string.setting_title_beepSound,
				R.drawable.ic_beep,
				R.string.help_content_beepSound,
				settingStore.getIndicationSettings().getBeep()
		);
		settings.quickTune = addSwitchSetting(
				R.string.setting_title_quickTune,
				R.drawable.ic_quick_tune,
				R.string.help_content_quickTune,
				settingStore.getIndicationSettings().getQuickTune()
		);
		// Quick tune stays locked until the expert option is owned. Pitch data and the precision
		// level are locked the same way below, while beep and power saving are not.
		settings.quickTune.setPaidItemForUnlock(PurchaseOptions.expertOption);
		settings.pitchData = addSwitchSetting(
				R.string.setting_title_showPitchData,
				R.drawable.ic_pitch_data,
				R.string.help_content_showPitchData,
				settingStore.getViewSettings().getPitchData()
		);
		settings.pitchData.setPaidItemForUnlock(PurchaseOptions.expertOption);
		// Seven factors from 0.5 to 3.5 in steps of 0.5; the labels line up with them by index.
		final Float[] highPrecisionLevels = {0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f};
		String[] highPrecisionLabels = new String[highPrecisionLevels.length];
		for (int i = 0; i < highPrecisionLevels.length; i++) {
			// Locale.US keeps a period as the decimal separator whatever the device language, so
			// 1.5f becomes 1.5 before it goes into the summary format.
			highPrecisionLabels[i] = getString(R.string.setting_summary_format_highPrecisionLevel,
					String.format(Locale.US, "%.1f", highPrecisionLevels[i]));
		}
		settings.highPrecision = addListSetting(
				R.string.setting_title_highPrecisionLevel,
				R.drawable.ic_target,
				R.string.help_content_highPrecisionLevel,
				settingStore.getPitchSettings().getHighPrecisionFactor(),
				highPrecisionLevels, highPrecisionLabels
		);
		settings.highPrecision.setPaidItemForUnlock(PurchaseOptions.expertOption);
		// 省電力モード
		settings.powerSaving = addSwitchSetting(
				R.string.setting_title_powerSavingMode,
				R.drawable.ic_eco,
				R.string.help_content_powerSavingMode,
				settingStore.getPerformanceSettings().getPowerSavingMode()
		);
	}

	@Override
	protected PaidItemManager createPurchases() {
		final PaidItemManager purchases = new PurchaseOptionsView(this);
		purchases.setPollInterval(1000L);
		return purchases;
	}

	private void restoreDefaultSettings() {
		TunerSettings settingStore = getTunerSettings();

		// Every child settings node except the tuning settings is reset, so restoring defaults
		// keeps the user's tunings. The node is matched by identity with the one getTuningSettings
		// returns.
		for (SettingNode node : settingStore.getChildren()) {
			if (node == settingStore.getTuningSettings()) {
				continue;
			}
			node.resetToDefault();
		}

		// The save runs once after all the resets, so a single asynchronous save covers every
		// node.
		settingStore.saveAsync();

		Toast.makeText(this, R.string.message_settingsRestored, Toast.LENGTH_SHORT).show();
	}

	private void showRestoreDialog() {
		// Only one restore dialog is shown at a time, so a previous one is dismissed first.
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_alert)
				.setTitle(R.string.dialog_title_restoreDefaultSettings)
				.setMessage(R.string.dialog_message_restoreDefaultSettings)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restoreDefaultSettings();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// An older dialog's dismiss callback can arrive after the field already
						// holds a newer dialog, so only the matching dialog clears the field.
						if (SettingActivity.this.dialog == dialog) {
							SettingActivity.this.dialog = null;
						}
					}
				})
				.create();
		dialog.show();
	}

	protected TunerSettings getTunerSettings() {
		// The cast holds because createSettingsStore builds a TunerSettings.
		return (TunerSettings)super.getSettingsStore();
	}

	@Override
	protected SettingsRoot createSettingsStore() {
		return new TunerSettings(this);
	}

	@Override
	public void onDialogDismissed(String tag) {
		super.onDialogDismissed(tag);
	}

	@Override
	public void onDialogCreated(String tag, @Nullable Bundle args, Dialog dialog) {
		super.onDialogCreated(tag, args, dialog);
	}

	@Override
	public View getContentView(String tag, @Nullable Bundle args) {
		return super.getContentView(tag, args);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_setting_activity, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a showing dialog from outliving the activity's window.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_restore_default_settings:
				showRestoreDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here is paired with removal in onStop. The refresh picks up changes made
		// while the screen was not started.
		getTunerSettings().addListener(settingsListener);
		refreshAllSettings();
	}

	@Override
	protected void onStop() {
		getTunerSettings().removeListener(settingsListener);
		super.onStop();
	}

	@Override
	public void showHelpDialog(SettingsActivity.SettingView<?> setting, int iconResId, String title, String content) {
		// Only locked rows get the custom dialog; enabled rows fall through to the default help.
		if (!setting.isControlEnabled()) {
			final SettingView.LockReason reason = setting.getReasonOfLock();
			// A locked row with no reason shows no dialog at all.
			if (reason == null) {
				return;
			}
			getPurchases();
			String alternativeTag = null;
			String alternativeLabel = null;
			switch (reason) {
				case MISSING_PAID_ITEM:
					// This tag makes onDialogResult open the purchase screen when the neutral
					// button is pressed. The message is prefixed with the label of the paid item
					// that unlocks the row.
					alternativeTag = "helpDialog_purchaseExpertMode";
					alternativeLabel = getString(R.string.label_seePurchaseOptions);
					content = getString(R.string.help_format_chargedOption, setting.getPaidItemForUnlock().getLabel(this)) + "\n\n" + content;
					break;
				case SETTING_DEPENDENCY:
					// A dependency lock names the title of the setting that unlocks this one and
					// leaves the neutral label null.
					alternativeTag = "helpDialog";
					content = getString(R.string.help_format_optionDependsOnAnother, setting.getSettingViewForUnlock().getTitleView().getText().toString()) + "\n\n" + content;
					break;
			}
			AlertDialogFragment.builder(this, alternativeTag)
					.setIcon(iconResId)
					.setTitle(title)
					.setMessage(content)
					.setPositiveButton(R.string.close)
					.setNeutralButton(alternativeLabel)
					.build()
					.show(getSupportFragmentManager());
			return;
		}
		super.showHelpDialog(setting, iconResId, title, content);
	}

	@Override
	public void onDialogResult(@NonNull String tag, @Nullable Bundle args, AlertDialogFragment.ButtonResult button) {
		// Only the purchase help dialog's neutral button is handled here; every other tag and
		// button goes to the superclass.
		switch (tag) {
			case "helpDialog_purchaseExpertMode":
				if (button == AlertDialogFragment.ButtonResult.Neutral) {
					AbstractPurchaseActivity.startPurchaseActivity(this);
				}
				else {
					super.onDialogResult(tag, args, button);
				}
				break;
			default:
				super.onDialogResult(tag, args, button);
		}
	}
}
