/*
 * Opens PurchaseActivity under Robolectric, where no store answers, and checks that its container
 * holds one card per product group from the manager, in the same order. Each card is still waiting
 * for a price, has both buttons disabled and shows nothing as owned. The test then expands the
 * second card's detail and checks the description and the relabelled toggle button.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {

    @Test
    public void oneCardPerProductGroupWithNothingOwnedWithoutAStore() {
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class).setup();
        PurchaseActivity activity = controller.get();
        // Runs the work the activity posted during setup, so the cards exist before they are
        // counted.
        ShadowLooper.idleMainLooper();
        ViewGroup cards = activity.findViewById(R.id.productItemContainer);
        List<PaidItemManager.ProductGroup> groups = activity.getManager().getGroups();
        assertEquals(groups.size(), cards.getChildCount());
        for (int n = 0; n < groups.size(); n++) {
            View card = cards.getChildAt(n);
            assertEquals(groups.get(n).getTitle(activity), text(card, R.id.itemLabel));
            assertEquals(activity.getString(R.string.label_gettingProductInformation), text(card, R.id.price));
            assertFalse(card.findViewById(R.id.buttonBuy).isEnabled());
            assertFalse(card.findViewById(R.id.buttonSubscribe).isEnabled());
            assertEquals(View.GONE, card.findViewById(R.id.iconPurchased).getVisibility());
            assertFalse(activity.getManager().isGroupAvailable(groups.get(n)));
        }
        // The total package has no detail; the others expand theirs.
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.buttonShowDetail).getVisibility());
        View expert = cards.getChildAt(1);
        // Index 1 is taken as the expert options group, and a single click expands its description
        // and relabels the button.
        expert.findViewById(R.id.buttonShowDetail).performClick();
        assertEquals(View.VISIBLE, expert.findViewById(R.id.description).getVisibility());
        assertEquals(activity.getString(R.string.option_description_expertOptions), text(expert, R.id.description));
        assertEquals(activity.getString(R.string.label_hideDetail), text(expert, R.id.buttonShowDetail));
        // Takes the activity through the rest of its lifecycle so nothing it started outlives the
        // test.
        controller.pause().stop().destroy();
    }

    /**
     * Reads the shown text of the view with the given id inside one card, and that view must be a
     * TextView.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
