/*
 * Checks the credit balance the backend reports for alice, $5.50, both in the dialer and in the
 * side-menu credit cell on the More tab. It then opens the buy-credit list, which shows five
 * items, and picks the $5 item. That purchase ends in an error dialog and leaves the server's
 * credit unchanged. Last, it hands PurchaseService a billing-unavailable query result directly.
 */
package org.velvaLin.smartphone.purchase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.purchase.controller.PurchaseCreditController;
import org.velvaLin.smartphone.purchase.lib.IabHelper;
import org.velvaLin.smartphone.purchase.lib.IabResult;
import org.velvaLin.smartphone.purchase.service.PurchaseService;
import org.velvaLin.smartphone.provisioning.SignInTest;

/** The credit balance in the dialer and the More tab, and buying credit without billing. */
public class CreditTest extends AppTest {

    @Test
    public void balanceShowsInTheDialerAndTheMoreTab() throws Exception {
        signInAsAlice();
        // Opening on tab 2 puts the dialer's credit text on screen.
        TabController tabs = Robolectric.buildActivity(TabController.class, new Intent(RuntimeEnvironment.getApplication(),
                TabController.class).putExtra(TabController.kTagSelectTabIndex, 2)).setup().get();
        idleUntil(() -> "$5.50".equals(text(tabs.findViewById(R.id.view_dialer_button_credit_text))));
        ((ViewPager) tabs.findViewById(R.id.vp_horizontal_ntb)).setCurrentItem(4);
        idleUntil(() -> "$5.50".equals(text(tabs.findViewById(R.id.side_menu_cell_credit))));
    }

    @Test
    public void buyListsTheItemsAndEndsUnpaidWithoutBilling() throws Exception {
        signInAsAlice();
        PurchaseCreditController purchase = Robolectric.buildActivity(PurchaseCreditController.class).setup().get();
        RecyclerView list = purchase.findViewById(R.id.purchase_credit_controller_recycleview);
        // Waits until all five purchase items are laid out; row 3 is the $5 item.
        idleUntil(() -> list.getChildCount() == 5);
        assertEquals("$5 Credit", text(list.getChildAt(3).findViewById(R.id.view_purchase_credit_item_title)));
        assertEquals("$4.99", text(list.getChildAt(3).findViewById(R.id.view_purchase_credit_item_controller_amount)));
        list.getChildAt(3).findViewById(R.id.view_purchase_credit_item_ripple).performClick();
        // With no billing available, the purchase ends in this error dialog.
        idleUntil(() -> "Error purchasing: 3".equals(SignInTest.dialogText(R.id.alert_controller_message)));
        // Only the activity's own layout sits in the content frame, so nothing was left added over
        // it.
        assertEquals(1, ((ViewGroup) purchase.findViewById(android.R.id.content)).getChildCount());
        // The first device's credit is still 5.5, so nothing was charged.
        assertEquals(5.5, BackendServer.state().getJSONArray("devices").getJSONObject(0).getDouble("credit"), 0);
        // Asking for the store's item details without billing: the query fails with no inventory.
        PurchaseService service = new PurchaseService(purchase, purchase);
        service.requestGoogleItemForItem(null);
        // The test passes as long as this failed query, with a null inventory, is handled without
        // throwing.
        service.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
    }

    /**
     * Takes Object so findViewById results need no cast at the call; a missing view gives null,
     * which keeps an idleUntil wait going.
     */
    private static String text(Object view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
