/*
 * Adds nothing to PurchaseOptions beyond forwarding the activity.
 */
package com.obtaro.g_tuner;

import android.app.Activity;

class PurchaseOptionsView extends PurchaseOptions {

	PurchaseOptionsView(final Activity activity) {
		super(activity);
	}
}
