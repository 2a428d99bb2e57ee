/*
 * Drives the emergency-contact screens under Robolectric and checks both the screens and the
 * backend server's state. The first test adds contacts by phone number and through the friend
 * picker, rejects unknown and repeated numbers, and removes one. A broker channel opened as the
 * other account confirms that the add and remove IQs reach it. The second test cycles the snooze
 * buttons and reads back the stored interval. The last test edits the server's emergency list and
 * delivers notifications directly, then watches the friends tab's emergency badge appear and
 * disappear.
 */
package org.velvaLin.smartphone.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.rabbitmq.client.Channel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.PreferenceService;
import org.velvaLin.smartphone.emergency.controller.EmergencyListController;
import org.velvaLin.smartphone.emergency.controller.EmergencySelectFriendController;
import org.velvaLin.smartphone.emergency.controller.cell.EmergencyListHeaderCell;
import org.velvaLin.smartphone.emergency.model.SnoozeItem;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.friends.FriendsTest;

public class EmergencyTest extends AppTest {

    @Test
    public void dropInsAreAddedByPhoneAndFromFriendsAndRemoved() throws Exception {
        signInAsAlice();
        // The IQs sent on add and remove need a live messaging link, so the test waits for one.
        // listen then gives the other account a queue that receives a copy of everything addressed
        // to it.
        idleUntil(() -> TalkApplication.getInstance().getMessagingService().isConnected());
        Channel bob = FriendsTest.listen("7101", "sipB7101z");
        Activity list = Robolectric.buildActivity(EmergencyListController.class).setup().get();

        // An unknown number is refused with a dialog, and its positive button dismisses it before
        // the real number is tried.
        addPhone(list, "15559990000");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(FriendsTest.dialogMessage().startsWith("This number does not belong to any account."));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_positive_button).performClick();
        addPhone(list, "15551230101");
        idleUntil(() -> row(list, "15551230101") != null);
        // lastContact reads the newest server entry, so this shows that the add appended an entry
        // with device 101 and contact 7101.
        assertEquals("101 7101", lastContact());
        FriendsTest.awaitIQ(bob, EmergencyService.kTagIQRequestAdd, "7001@velvalin");
        // A repeated number must be caught on the phone: only the titled dialog appears, and the
        // row from the first add stays.
        addPhone(list, "15551230101");
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Already added", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_title)).getText().toString());

        row(list, "15551230101").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_positive_button).performClick();
        idleUntil(() -> row(list, "15551230101") == null);
        // One entry is left on the server: the one it started with. So the removal deleted only
        // the entry this test added.
        assertEquals(1, BackendServer.state().getJSONArray("emergency").length());
        FriendsTest.awaitIQ(bob, EmergencyService.kTagIQRequestRemove, "7001@velvalin");

        // Picked from the friends list, which hands the tapped friend back.
        list.findViewById(R.id.emergency_list_controller_add_friend).performClick();
        // The picker is built by hand from the intent the list screen started. Setting its calling
        // activity lets its result be read back, and receiveResult passes that result to the list
        // the way onActivityResult delivery would.
        Intent pick = shadowOf(list).getNextStartedActivity();
        ActivityController<EmergencySelectFriendController> picker = Robolectric.buildActivity(EmergencySelectFriendController.class, pick);
        shadowOf(picker.get()).setCallingActivity(list.getComponentName());
        picker.setup();
        idleUntil(() -> FriendsTest.row(picker.get(), "Bob Stone") != null);
        FriendsTest.row(picker.get(), "Bob Stone").performClick();
        shadowOf(list).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        idleUntil(() -> row(list, "Bob Stone") != null);
        // Picking the friend stores the same device and contact as the phone number did, so both
        // routes resolve to one account.
        assertEquals("101 7101", lastContact());
        bob.getConnection().close();
    }

    @Test
    public void snoozeIsKeptForTheChosenHours() throws Exception {
        signInAsAlice();
        Activity list = Robolectric.buildActivity(EmergencyListController.class).setup().get();
        int[] buttons = {R.id.emergency_list_header_snooze1, R.id.emergency_list_header_snooze2,
                R.id.emergency_list_header_snooze3, R.id.emergency_list_header_snooze4};
        // Button i pairs with hours[i]. For example, the third button must store 12 × 3600 = 43200
        // seconds.
        int[] hours = {1, 6, 12, 24};
        for (int i = 0; i < buttons.length; i++) {
            list.findViewById(buttons[i]).performClick();
            // The interval is read from preferences under the header's key, so the check covers
            // what was saved and not only what the screen shows.
            String stored = new PreferenceService(list).getString("kTagSnoozePreference", "");
            assertEquals(hours[i] * 3600, new SnoozeItem(stored).getInterval());
            assertTrue(EmergencyListHeaderCell.isSnoozeEnabled());
        }
        // The chosen button again turns the snooze off.
        list.findViewById(buttons[3]).performClick();
        assertFalse(EmergencyListHeaderCell.isSnoozeEnabled());
    }

    @Test
    public void beingListedReachesTheFriendsTab() throws Exception {
        // The first server entry is the one in which the friend lists the signed-in user. It is
        // taken out so the tab starts without the badge, and the object is kept so it can be put
        // back later.
        JSONArray emergency = BackendServer.state().getJSONArray("emergency");
        JSONObject bobListsAlice = (JSONObject) emergency.remove(0);
        signInAsAlice();
        Activity tabs = Robolectric.buildActivity(TabController.class,
                new Intent().putExtra(TabController.kTagSelectTabIndex, 0)).setup().get();
        idleUntil(() -> FriendsTest.row(tabs, "Bob Stone") != null);
        assertEquals(View.GONE, FriendsTest.row(tabs, "Bob Stone").findViewById(R.id.friends_cell_emergency).getVisibility());

        // Bob's app adds Alice and tells her so.
        emergency.put(bobListsAlice);
        // This stands in for the IQ the friend's app would send. It calls the application's
        // receive handler directly instead of going through the broker.
        TalkApplication.getInstance().onIQReceived(new IQItem("", "7101@velvalin", "7001", EmergencyService.kTagIQRequestAdd, 0, null));
        idleUntil(() -> FriendsTest.row(tabs, "Bob Stone").findViewById(R.id.friends_cell_emergency).getVisibility() == View.VISIBLE);
        // An answer with no content: nobody lists Alice any more.
        EmergencyService.getInstance().WSRESTRequestDidFinish(204, "", "kTagPayloadFetchCallee");
        // The entry is still on the server. The badge hides only because the 204 answer under the
        // callee-fetch tag empties the service's list.
        idleUntil(() -> FriendsTest.row(tabs, "Bob Stone").findViewById(R.id.friends_cell_emergency).getVisibility() == View.GONE);
    }

    /**
     * The add runs asynchronously, so callers idle until a row or a dialog shows.
     */
    private static void addPhone(Activity list, String phone) {
        ((EditText) list.findViewById(R.id.emergency_list_controller_phone)).setText(phone);
        list.findViewById(R.id.emergency_list_controller_add_phone).performClick();
    }

    /** The emergency row showing this name, or null. */
    private static View row(Activity activity, String name) {
        // Only rows the RecyclerView has laid out as children are searched. A row that was never
        // laid out therefore reads as null.
        RecyclerView list = activity.findViewById(R.id.emergency_list_controller_recycleview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.emergency_list_cell_name);
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The device and contact of the server's newest emergency entry. */
    private static String lastContact() throws Exception {
        // Takes the last array element. If the array is empty, the index is -1 and getJSONObject
        // throws.
        JSONArray emergency = BackendServer.state().getJSONArray("emergency");
        return emergency.getJSONObject(emergency.length() - 1).get("device") + " " + emergency.getJSONObject(emergency.length() - 1).get("contact");
    }
}
