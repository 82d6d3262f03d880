/*
 * Concrete purchase screen whose behaviour all comes from AbstractPurchaseActivity.
 */
package com.obtaro.g_tuner;

public final class PurchaseActivity extends AbstractPurchaseActivity {
}
