/*
 * Signs in through SignInController against the backend server's users and devices and follows
 * where each sign-in leads. With one device it goes straight to the tabs; with several it goes
 * through a device picker, then a device-link screen or an extension picker. The static helpers
 * here (signIn, type, click, assertNext, dialogText) are also imported by AccountTest. Outcomes
 * are read from the SIP fields of the AccountDAO singleton and from the latest dialog, whose list
 * rows are read by their first text.
 */
package org.velvaLin.smartphone.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.provisioning.controller.EnableDeviceController;
import org.velvaLin.smartphone.provisioning.controller.SignInController;

/** Signing in with e-mail and password, on one device or several. */
public class SignInTest extends AppTest {

    /**
     * bob has a single device, so sign-in goes straight to the tabs and stores that device's SIP
     * username, password, server and DID.
     */
    @Test
    public void oneDeviceSignsInToTheTabs() throws Exception {
        assertNext(TabController.class, signIn("bob@example.com", "bobstone9"));
        AccountDAO account = AccountDAO.getInstance();
        assertEquals(Arrays.asList("7101", "sipB7101z", "localhost", "15551230101"),
                Arrays.asList(account.getSipUsername(), account.getSipPassword(), account.getSipServer(), account.getDid()));
        // The SIP registration and the messaging connection both start after the sign-in.
        idleUntil(() -> TalkApplication.getInstance().isSipRegistered() && TalkApplication.getInstance().getMessagingService().isConnected());
    }

    /**
     * An empty password is refused on the screen with an Incomplete dialog and no activity
     * started; a wrong one goes to the server and comes back as invalid credentials.
     */
    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        SignInController signIn = signIn("bob@example.com", "");
        // Checked without waiting, so the empty field is caught before any request is sent.
        assertEquals("Incomplete", dialogText(R.id.alert_controller_title));
        assertNull(shadowOf(signIn).peekNextStartedActivity());
        // This builds a second sign-in screen; the first one only supplies the expected string.
        signIn("bob@example.com", "wrong");
        idleUntil(() -> signIn.getString(R.string.nt_error_invalid_credentials).equals(dialogText(R.id.alert_controller_message)));
    }

    /**
     * A device added with group 28 for user 1001 must not show; the picker still lists exactly
     * these three rows in this order.
     */
    @Test
    public void severalDevicesOfferThePickerWithoutHiddenGroups() throws Exception {
        BackendServer.state().getJSONArray("devices").put(new JSONObject("{id:'103',user:'1001',alias:'Old',group:28,linked:true}"));
        SignInController signIn = signIn("alice@example.com", "alice2024");
        assertEquals(Arrays.asList("Mobile1", "Home ezLINQ", "Walker Plumbing"), pickerRows(3));
        // Picking row 0, Mobile1, ends the sign-in and stores SIP username 7001.
        pick(0);
        assertNext(TabController.class, signIn);
        assertEquals("7001", AccountDAO.getInstance().getSipUsername());
    }

    /**
     * Row 1 opens EnableDeviceController for a result; a wrong device password shows an error, the
     * right one finishes with RESULT_OK, and handing that result to the sign-in screen signs in
     * with 7002.
     */
    @Test
    public void unlinkedDeviceIsLinkedWithItsPassword() throws Exception {
        SignInController signIn = signIn("alice@example.com", "alice2024");
        pickerRows(3);
        pick(1);
        Intent link = assertNext(EnableDeviceController.class, signIn);
        assertEquals(EnableDeviceController.REQUEST_LINK_DEVICE, shadowOf(signIn).getNextStartedActivityForResult().requestCode);
        // The intent assertNext returned carries the picked device's extras into the link screen.
        EnableDeviceController enable = linkDevice(link, "wrong");
        idleUntil(() -> "Invalid password for device".equals(dialogText(R.id.alert_controller_message)));
        type(enable, R.id.enable_device_controller_password, "label102");
        click(enable, R.id.enable_device_controller_finish);
        idleUntil(enable::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(enable).getResultCode());
        // Robolectric does not pass results between activities built apart, so the link's result
        // is handed to the sign-in screen here.
        shadowOf(signIn).receiveResult(link, Activity.RESULT_OK, null);
        assertNext(TabController.class, signIn);
        assertEquals("7002", AccountDAO.getInstance().getSipUsername());
        // A device already linked is claimed.
        linkDevice(new Intent(link).putExtra(EnableDeviceController.kTagExtraLinkDevice_alias, "Mobile1")
                .putExtra(EnableDeviceController.kTagExtraLinkDevice_deviceid, "101"), "label101");
        // Reusing the link intent with device 101's extras and its right password still gives the
        // claimed-by-another-user message.
        idleUntil(() -> signIn.getString(R.string.string_enable_device_claimed_by_another_user).equals(dialogText(R.id.alert_controller_message)));
    }

    /**
     * Row 2, Walker Plumbing, opens a second picker of two extensions; picking 2001 stores that
     * extension's SIP password and marks the account as PBX.
     */
    @Test
    public void businessDeviceGoesThroughTheExtensionPicker() throws Exception {
        SignInController signIn = signIn("alice@example.com", "alice2024");
        pickerRows(3);
        pick(2);
        // pickerRows waits for exactly two rows, so it reads the new extension picker and not the
        // three-row device picker.
        assertEquals("2001", pickerRows(2).get(0));
        pick(0);
        assertNext(TabController.class, signIn);
        assertEquals("ext2001pw", AccountDAO.getInstance().getSipPassword());
        assertTrue(AccountDAO.getInstance().getUserIsPBX());
    }

    /**
     * Builds a new sign-in screen on each call, fills both fields and presses the button; the
     * outcome comes later, so callers wait with idleUntil or assertNext.
     */
    static SignInController signIn(String email, String password) {
        SignInController signIn = Robolectric.buildActivity(SignInController.class).setup().get();
        type(signIn, R.id.sign_in_controller_username, email);
        type(signIn, R.id.sign_in_controller_password, password);
        click(signIn, R.id.sign_in_controller_button);
        return signIn;
    }

    /**
     * Returns the link screen so the caller can retry the password or read its result.
     */
    private static EnableDeviceController linkDevice(Intent intent, String password) {
        EnableDeviceController enable = Robolectric.buildActivity(EnableDeviceController.class, intent).setup().get();
        type(enable, R.id.enable_device_controller_password, password);
        click(enable, R.id.enable_device_controller_finish);
        return enable;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the server's replies until the activity starts another, which must be of the given class. */
    static Intent assertNext(Class<? extends Activity> expected, Activity activity) throws InterruptedException {
        // Polls until the activity has recorded a started intent.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Unlike the peek above, this takes the intent off the queue, so a later call sees the
        // next one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The first text of each row of the list dialog on top, once it shows the given number of rows. */
    private static List<String> pickerRows(int count) throws InterruptedException {
        // rows is cleared and refilled on each try, so it ends holding only the last reading.
        List<String> rows = new ArrayList<>();
        idleUntil(() -> {
            rows.clear();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed or absent dialog counts as no list, giving zero rows.
            RecyclerView list = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.alert_list_controller_recycleview);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                rows.add(firstText(list.getChildAt(i)));
            }
            // The count must match exactly, so a list still filling in or an older dialog with
            // another row count keeps the wait going.
            return rows.size() == count;
        });
        return rows;
    }

    /**
     * Clicks the row view itself, by its position among the list's laid-out children.
     */
    private static void pick(int row) {
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_list_controller_recycleview)).getChildAt(row).performClick();
    }

    /**
     * Depth-first: a TextView gives its text; otherwise children are tried in order until one
     * gives text, and a view with none gives null.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = null;
        for (int i = 0; text == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text = firstText(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null while no dialog shows, so waits written as expected.equals(dialogText(...)) keep
        // polling instead of failing.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
