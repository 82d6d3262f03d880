/*
 * Declares the purchasable entitlements and registers the three product groups that sell them. The
 * expert entitlement bundles chromatic, precision, quick tune and pitch info, while the total
 * package group grants both expert options and additional tunings under one in-app id and one
 * subscription id.
 */
package com.obtaro.g_tuner;

import android.app.Activity;

import java.util.List;

class PurchaseOptions extends PaidItemManager {

	static final Entitlement chromaticOption = new Entitlement("chromatic",
			R.string.option_label_chromaticMode);
	static final Entitlement precisionOption = new Entitlement("precision",
			R.string.option_label_highPrecisionMode);
	static final Entitlement quickTuneOption = new Entitlement("quickTune",
			R.string.option_label_quickTune);
	static final Entitlement pitchInfoOption = new Entitlement("pitchInfo",
			R.string.option_label_pitchInfoIndication);
	/**
	 * The four bundled entitlements must be declared above this one, because static fields
	 * initialize in text order and a later field would still be null when this array is built.
	 */
	static final Entitlement expertOption = new Entitlement("expert",
			R.string.option_label_expertOptions, new Entitlement[] {
					chromaticOption, precisionOption, quickTuneOption,
					pitchInfoOption,});
	static final Entitlement tuningsOption = new Entitlement("tunings",
			R.string.option_label_additionalTunings);

	PurchaseOptions(final Activity owner) {
		super(owner);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void populateGroups(List<ProductGroup> groups) {
		// Groups are appended in this order with the total package first, and it passes 0 where
		// the other two groups pass a description string resource.
		groups.add(new ProductGroup(R.string.option_label_totalPackage,
				R.string.option_description_totalPackage, 0, new Entitlement[] {expertOption,
				tuningsOption}).addInApp("total_package_500").addSubscription(
				"total_package_monthly_100"));
		groups.add(new ProductGroup(R.string.option_label_expertOptions,
				R.string.option_summary_expertOptions,
				R.string.option_description_expertOptions, new Entitlement[] {expertOption})
				.addInApp("expert_options_350"));
		groups.add(new ProductGroup(R.string.option_label_additionalTunings,
				R.string.option_summary_additionalTunings,
				R.string.option_description_additionalTunings, new Entitlement[] {tuningsOption})
				.addInApp("additional_tunings_350"));
	}
}
