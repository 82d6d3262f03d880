package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaidItemManagerTest {

    private static final PaidItemManager.Entitlement[] ALL = {
            PurchaseOptions.chromaticOption, PurchaseOptions.precisionOption,
            PurchaseOptions.quickTuneOption, PurchaseOptions.pitchInfoOption,
            PurchaseOptions.expertOption, PurchaseOptions.tuningsOption};

    /** The app's catalogue, fed the given purchases as if the store had answered with them. */
    static PurchaseOptions withPurchases(Activity activity, final Purchase... purchases) {
        return new PurchaseOptions(activity) {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public synchronized List<Purchase> getPurchases(Product product) {
                List<Purchase> found = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    if (purchase.getSkus().contains(product.sku)) found.add(purchase);
                }
                return found;
            }
        };
    }

    static Purchase purchase(String sku, boolean pending) {
        try {
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + (pending ? 4 : 0)
                    + ",\"purchaseTime\":1,\"purchaseToken\":\"token-" + sku + "\"}", "");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Boolean> availability(PaidItemManager manager) {
        List<Boolean> result = new ArrayList<>();
        for (PaidItemManager.Entitlement item : ALL) result.add(manager.isItemAvailable(item));
        return result;
    }

    @Test
    public void withoutAStoreEveryCheckAnswersUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseOptionsView manager = new PurchaseOptionsView(activity);
        manager.connect();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(manager.isReady());
        assertEquals(Arrays.asList(false, false, false, false, false, false), availability(manager));
        manager.disconnect();
    }

    @Test
    public void aGroupGrantsItsItemsAndTheirChildren() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Arrays.asList(true, true, true, true, true, false),
                availability(withPurchases(activity, purchase("expert_options_350", false))));
        assertEquals(Arrays.asList(false, false, false, false, false, true),
                availability(withPurchases(activity, purchase("additional_tunings_350", false))));
        assertEquals(Arrays.asList(true, true, true, true, true, true),
                availability(withPurchases(activity, purchase("total_package_monthly_100", false))));
    }

    @Test
    public void aPendingPurchaseIsNotOwned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseOptions manager = withPurchases(activity, purchase("total_package_500", true));
        PaidItemManager.Product product = manager.getGroups().get(0).getProductOfType(PaidItemManager.ProductType.InApp);
        assertFalse(manager.isProductOwned(product));
        assertTrue(manager.isPendingPurchase(product));
        assertFalse(manager.isGroupAvailable(manager.getGroups().get(0)));
        assertEquals(Arrays.asList(false, false, false, false, false, false), availability(manager));
    }
}
