/*
 * Walks the box set-up wizard screen by screen under Robolectric. The box's state is read and
 * changed through EzBox, and the account records through BackendServer. follow links the steps: it
 * waits until a screen has started the next activity, builds that activity from the captured
 * intent and keeps its controller in mLastScreen so a test can pause and resume it. scan runs the
 * intro and QR screens with a fixed code. list lays out a RecyclerView large enough to bind every
 * row, and rows flattens the list's texts into one string for a single comparison. The tests cover
 * ethernet and wifi set-up, an empty network survey, current settings, router mode, sharing the
 * box's wifi and diagnostics.
 */
package org.velvaLin.smartphone.ezconfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import ezbox.EzBox;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvalin.ntvoipsdk.account.NtVoipAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.ezconfigure.controller.*;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService.SetupWizardType;

/** The ezLINQ screens driven as the user would, against the box and backend stand-ins. */
public class EZConfigureTest extends AppTest {

    /**
     * The QR payload every scan uses. Its MAC belongs to the box EzBox knows, while the first
     * test's variant with the last byte changed draws "No such box".
     */
    private static final String CODE = "{\"mac_addr\":\"00:1A:2B:3C:4D:5E\"}";
    /**
     * follow replaces this at every step, so it holds the controller of the most recently started
     * screen.
     */
    private ActivityController<? extends Activity> mLastScreen;

    @Before
    public void setUp() {
        signInAsAlice();
        // Reports a camera to the package manager, so a check for the camera feature finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A silent phone: the scan's beep opens its sound through a file descriptor, which Java 17
        // keeps closed to Robolectric without --add-opens java.base/java.io.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    @Test
    public void firstTimeSetupOverEthernetThenTheMoreTabSwitchesToTheBoxAndActivatesItOnce() throws Exception {
        EZManageController manage = Robolectric.buildActivity(EZManageController.class).setup().get();
        manage.findViewById(R.id.ez_manage_controller_setup).performClick();
        EZManageSetupWizardController wizard = follow(manage, EZManageSetupWizardController.class);
        // Row 0 of the wizard menu opens the first-time set-up. The tap goes through ripple
        // because the row's listener sits on the ripple layout's child.
        ripple(row(list(wizard), 0), R.id.view_ezconfigure_manage_button_ripple);
        EZDeviceListController devices = follow(wizard, EZDeviceListController.class);
        // The five items are the prompt, two headers and two accounts. Row 4 is the second
        // account, whose 7002 the box receives below.
        idleUntil(() -> list(devices).getAdapter().getItemCount() == 5);
        assertEquals("Select the phone number to set up on your ezLINQ.|Current Account|15551230001=Mobile1=7001|Other Accounts|15551230002=Home ezLINQ=7002|",
                rows(list(devices)));
        row(list(devices), 4).performClick();
        EZIntroController intro = follow(devices, EZIntroController.class);
        intro.findViewById(R.id.ez_intro_controller_continue).performClick();
        EZQRScanController scan = follow(intro, EZQRScanController.class);
        // A payload that is not JSON fails on the phone and shows its dialog at once. A
        // well-formed code for an unknown MAC needs the server's answer, so that case is waited
        // for.
        scan.onQRCodeRead("xyz", null);
        assertEquals("Unaple to read QR code.", dialogText());
        scan.onQRCodeRead("{\"mac_addr\":\"00:1A:2B:3C:4D:00\"}", null);
        idleUntil(() -> dialogText().equals("No such box"));
        scan.onQRCodeRead(CODE, null);

        // A valid code moves through SIP configuration without any tap, and by the configured
        // screen the box's SIP user is the chosen account's 7002.
        EZConfiguredController configured = follow(follow(scan, EZSipConfigController.class), EZConfiguredController.class);
        assertEquals("7002", EzBox.state().getJSONObject("sip").getString("user"));
        configured.findViewById(R.id.ez_configured_controller_button_more_layout_connect_ethernet).performClick();
        EZEthernetConfigController ethernet = follow(configured, EZEthernetConfigController.class);
        ethernet.findViewById(R.id.ez_ethernet_config_controller_finish).performClick();
        follow(ethernet, EZManageController.class);
        // Finishing the ethernet step returns to the manage screen. The single reboot and the
        // uplink mode in EzBox show the settings reached the box.
        idleUntil(() -> EzBox.state().optInt("reboots") == 1);
        assertEquals("ethernet", EzBox.state().getJSONObject("uplink").getString("mode"));

        // The More tab offers the box's number; the tab screen's web requests activate the box.
        Intent more = new Intent(RuntimeEnvironment.getApplication(), TabController.class).putExtra(TabController.kTagSelectTabIndex, 4);
        // Tab index 4 opens the More tab. Its dialog offers the box's number in formatted form.
        Robolectric.buildActivity(TabController.class, more).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains("+1 (555) 123-0002"));
        ok();
        // After OK, the device id and both the VoIP and messaging usernames switch to the box's
        // account: device 102, user 7002.
        assertEquals("102 7002 7002", AccountDAO.getInstance().getDeviceId() + " " + NtVoipAccount.getInstance().getUsername()
                + " " + MessagingAccount.getInstance().getUsername());
        // box() is the server's first box record. Its device reaching 102 shows the activation
        // went through.
        idleUntil(() -> box().optString("device").equals("102"));
        // Once: later successful requests don't activate it again.
        box().put("device", "");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("kTagNotificationWSSuccessRequestExecuted"));
        // Here the test checks that nothing changes, so no condition can end a wait. It idles the
        // main looper twenty times with 25 ms sleeps, about half a second, and then checks the
        // field.
        for (int i = 0; i < 20; i++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", box().optString("device"));
    }

    @Test
    public void wifiNetworkFromTheSurveyResumesAfterTheManualJoin() throws Exception {
        // This overload writes the wizard type straight into the service and starts at the intro,
        // skipping the menu.
        EZWifiConfigController wifi = scan(SetupWizardType.SetupWizard_wifiNetwork, EZWifiConfigController.class);
        idleUntil(() -> list(wifi).getAdapter().getItemCount() == 3);
        assertEquals("HomeNet|Neighbor5G|Coffee Corner|", rows(list(wifi)));

        // The box drops the session to join HomeNet, and the phone can't reach it again by itself.
        EzBox.state().put("reachable", false);
        row(list(wifi), 0).performClick();
        // The row tap opens the password dialog. It is kept so the next wait can tell the
        // following dialog apart from it.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.alert_password_controller_edittext)).setText("Home-Pass1");
        password.findViewById(R.id.alert_password_controller_positive_button).performClick();
        // The wait needs a dialog other than the password one, naming the box's network. Its OK
        // sends the user to the system wifi settings, which never matches follow, so the wizard
        // only continues on resume.
        idleUntil(() -> ShadowDialog.getLatestDialog() != password && dialogText().contains("ezLINQ-4D5E"));
        assertEquals("HomeNet", EzBox.state().getJSONObject("uplink").getString("ssid"));
        ok();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());
        EzBox.state().put("reachable", true);
        // mLastScreen is still the wifi list from scan. Pausing and resuming it after the box is
        // reachable again lets the wizard go on to the configured screen.
        ActivityController<? extends Activity> wifiScreen = mLastScreen.pause().resume();

        EZConfiguredController configured = follow(wifi, EZConfiguredController.class);
        assertEquals("HomeNet", texts(configured, R.id.ez_configured_controller_middle_title));
        // Back on the network list later, the finished set-up doesn't run again.
        shadowOf(wifi).clearNextStartedActivities();
        wifiScreen.pause().resume();
        // Forty idles with 25 ms sleeps, about one second, give a repeat set-up time to start
        // something before the queue is checked.
        for (int i = 0; i < 40; i++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wifi).peekNextStartedActivity());
        configured.findViewById(R.id.ez_configured_controller_button_layout_finish).performClick();
        ok();
        // Finish asks for confirmation, and the box reboots exactly once.
        idleUntil(() -> EzBox.state().optInt("reboots") == 1);
    }

    @Test
    public void aTapOnTheNoNetworksRowDoesNothing() throws Exception {
        // With an empty survey, the list holds one placeholder row.
        EzBox.state().put("survey", new JSONArray());
        EZWifiConfigController wifi = scan(SetupWizardType.SetupWizard_wifiNetwork, EZWifiConfigController.class);
        idleUntil(() -> list(wifi).getAdapter().getItemCount() == 1);
        // The tap must neither open a password dialog nor change the row. The row's second text is
        // the refresh hint.
        row(list(wifi), 0).performClick();
        assertEquals(wifi.getString(R.string.string_you_have_no_ssids) + "=Swipe down to refresh|", rows(list(wifi)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void currentSettingsShowTheBoxsNumberAndNetwork() throws Exception {
        // The box is preset with a SIP user and a wifi uplink, which the current-settings list
        // then reports.
        EzBox.state().getJSONObject("sip").put("user", "7002");
        EzBox.state().put("uplink", new JSONObject().put("mode", "wifi").put("ssid", "HomeNet").put("password", "Home-Pass1"));
        EZIntroController intro = wizardRow(1, EZIntroController.class);
        intro.findViewById(R.id.ez_intro_controller_continue).performClick();
        EZQRScanController scan = follow(intro, EZQRScanController.class);
        ((EditText) scan.findViewById(R.id.ez_qr_scan_controller_mac_field)).setText("00:1a:2b:3c:4d:5e");
        scan.findViewById(R.id.ez_qr_scan_controller_continue).performClick();
        EZCurrentSettingsController view = follow(scan, EZCurrentSettingsController.class);
        idleUntil(() -> list(view).getAdapter().getItemCount() == 4);
        // The four rows are two headers, the account matched by SIP user 7002, and the SSID.
        assertEquals("VoIP Service|15551230002=Home ezLINQ=7002|WiFi Network|HomeNet|", rows(list(view)));
    }

    @Test
    public void routerModeChangesTheBoxsOwnWifiAndRebootsIt() throws Exception {
        EZRouterModeController mode = scan(wizardRow(2, EZIntroController.class), EZRouterModeController.class);
        mode.findViewById(R.id.ez_router_mode_controller_skip).performClick();
        EZRouterModeSSIDController choice = follow(mode, EZRouterModeSSIDController.class);
        ripple(choice.findViewById(R.id.ez_router_mode_ssid_controller_wifi), R.id.view_routermode_button_ripple);
        EZRouterModeSSIDWiFiChangeController change = follow(choice, EZRouterModeSSIDWiFiChangeController.class);
        int[] form = {R.id.ez_router_mode_ssid_wifi_change_controller_ssid, R.id.ez_router_mode_ssid_wifi_change_controller_password,
                R.id.ez_router_mode_ssid_wifi_change_controller_security, R.id.ez_router_mode_ssid_wifi_change_controller_wpa};
        // The form fills in from the box asynchronously. texts joins the four fields with spaces,
        // so the wait ends only when all four hold the box's values.
        idleUntil(() -> texts(change, form).equals("ezLINQ-4D5E wifi4D5Epass WPA2-PSK AES"));

        ((EditText) change.findViewById(form[0])).setText("Casa-Ana Wifi");
        change.findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_save).performClick();
        // Saving writes the new SSID and reboots the box once. The dialog's OK then opens the tabs
        // on index 4.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && EzBox.state().optInt("reboots") == 1);
        assertEquals("Casa-Ana Wifi", EzBox.state().getString("ssid"));
        ok();
        Intent tabs = shadowOf(change).getNextStartedActivity();
        assertEquals(TabController.class.getName() + " 4", tabs.getComponent().getClassName() + " " + tabs.getIntExtra(TabController.kTagSelectTabIndex, -1));
    }

    @Test
    public void shareShowsTheBoxsWifiAndItsCode() throws Exception {
        EZManageSetupWizardController wizard = Robolectric.buildActivity(EZManageSetupWizardController.class).setup().get();
        ripple(row(list(wizard), 3), R.id.view_ezconfigure_manage_button_ripple);
        // Row 3 starts the QR screen for a result. The test builds that screen from the intent and
        // passes its RESULT_OK back with receiveResult.
        Intent qr = shadowOf(wizard).getNextStartedActivityForResult().intent;
        EZQRScanController scan = Robolectric.buildActivity(EZQRScanController.class, qr).setup().get();
        scan.onQRCodeRead(CODE, null);
        idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(wizard).receiveResult(qr, Activity.RESULT_OK, null);

        EZShareSSIDController share = follow(wizard, EZShareSSIDController.class);
        assertEquals("00:1A:2B:3C:4D:5E Network: ezLINQ-4D5E Password: wifi4D5Epass", texts(share, R.id.ez_share_ssid_controller_mac,
                R.id.ez_share_ssid_controller_ssid, R.id.ez_share_ssid_controller_password));
        Bitmap code = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.ez_share_ssid_controller_qrimage)).getDrawable()).getBitmap();
        // Copies the QR image's pixels into an ARGB array for ZXing to decode. The decoded payload
        // must be the wifi-join string built from the box's SSID and password.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("WIFI:T:WPA;S:ezLINQ-4D5E;P:wifi4D5Epass;;", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        share.findViewById(R.id.ez_share_ssid_controller_changemac).performClick();
        // Change MAC asks the QR screen for a result again, so that intent is read from the
        // for-result queue.
        assertEquals(EZQRScanController.class.getName(), shadowOf(share).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void diagnosticsShowTheBasicInfoAndFivePings() throws Exception {
        // Sets an ethernet uplink on the box before the diagnostics read it.
        EzBox.state().put("uplink", new JSONObject().put("mode", "ethernet"));
        EZManageController manage = Robolectric.buildActivity(EZManageController.class).setup().get();
        manage.findViewById(R.id.ez_manage_controller_diagnostic).performClick();
        // The manage screen's diagnostic button leads through the intro and the QR scan to the
        // diagnostic menu.
        EZDiagnosticMenuController menu = scan(follow(manage, EZIntroController.class), EZDiagnosticMenuController.class);
        menu.findViewById(R.id.ez_diagnostic_menu_controller_basic_info).performClick();
        EZBasicInfoController info = follow(menu, EZBasicInfoController.class);
        // Rows fill in as the box answers, so the test waits for the last row's text and then
        // compares the whole list.
        idleUntil(() -> rows(list(info)).contains("DHCP Server=192.0.2.1"));
        assertEquals("Product Information|Product=ezLINQ EZ-200|MAC=00:1A:2B:3C:4D:5E|Loader=1.0.4|Software=2.1.7(20240115)|Serial=EZ200-004D5E"
                + "|Line Status|Status=No VoIP account|Network Status|IP Address=192.0.2.23|Subnet Mask=255.255.255.0|Primary DNS=192.0.2.1"
                + "|Secundary DNS=198.51.100.53|Gateway Address=192.0.2.1|DHCP Server=192.0.2.1|", rows(list(info)));

        assertEquals("Connection Status=Internet Service Provider is Good=Sent Packets 5 - Lost Packets 0", pingSummary(menu));
        // After pingLoss is set on the box, a second run of the ping screen reports five lost out
        // of five and the advice to contact the provider.
        EzBox.state().put("pingLoss", 20);
        assertEquals("Connection Status=Please contact your Internet Service Provider=Sent Packets 5 - Lost Packets 5", pingSummary(menu));
    }

    /** Runs the ping screen to its end, five pings under the summary, and returns the summary. */
    private String pingSummary(EZDiagnosticMenuController menu) throws InterruptedException {
        menu.findViewById(R.id.ez_diagnostic_menu_controller_ping).performClick();
        EZPingController ping = follow(menu, EZPingController.class);
        // Six items means the summary and all five ping rows are present. Splitting on the escaped
        // bar keeps only the summary's texts.
        idleUntil(() -> list(ping).getAdapter().getItemCount() == 6);
        return rows(list(ping)).split("\\|")[0];
    }

    /**
     * Opens a fresh wizard menu, taps the row at position and returns the screen it starts. The
     * tests use 0 for set-up, 1 for current settings, 2 for router mode and 3 for share.
     */
    private <T extends Activity> T wizardRow(int position, Class<T> cls) throws InterruptedException {
        EZManageSetupWizardController wizard = Robolectric.buildActivity(EZManageSetupWizardController.class).setup().get();
        ripple(row(list(wizard), position), R.id.view_ezconfigure_manage_button_ripple);
        return follow(wizard, cls);
    }

    private <T extends Activity> T scan(SetupWizardType type, Class<T> cls) throws InterruptedException {
        // The intro is built on its own rather than reached from the menu, so the type the menu's
        // tap would set is written directly.
        EZConfigureService.getInstance().mWizardType = type;
        return scan(Robolectric.buildActivity(EZIntroController.class).setup().get(), cls);
    }

    /** From the intro, scans the box's QR code and returns the screen the wizard goes on to. */
    private <T extends Activity> T scan(EZIntroController intro, Class<T> cls) throws InterruptedException {
        intro.findViewById(R.id.ez_intro_controller_continue).performClick();
        EZQRScanController scan = follow(intro, EZQRScanController.class);
        // The second argument is null, and the fixed CODE names a box that exists, so the wizard
        // moves on.
        scan.onQRCodeRead(CODE, null);
        return follow(scan, cls);
    }

    /** Waits until the screen has started the given one, then starts it as the system would. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) throws InterruptedException {
        // Only the head of the started-activity queue is peeked, and it is not consumed. The
        // wanted screen must be the next intent started. An intent without a component, such as a
        // settings action, never matches.
        idleUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
        });
        // setup runs create, start and resume. The controller is kept so a test can pause and
        // resume the screen later.
        mLastScreen = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
        return cls.cast(mLastScreen.get());
    }

    /**
     * optJSONArray yields null when the server has no boxes array, and optJSONObject is then
     * called on null.
     */
    private static JSONObject box() { return BackendServer.state().optJSONArray("boxes").optJSONObject(0); }

    /** The screen's list, laid out tall enough to hold every row. */
    private static RecyclerView list(Activity activity) {
        // Takes the first RecyclerView found depth-first in the window. Measuring and laying it
        // out at exactly 20000 px lets it bind a holder for every adapter position, which row
        // requires.
        RecyclerView list = views(activity.getWindow().getDecorView(), RecyclerView.class).get(0);
        int size = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 20000, 20000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position with no bound holder fails here with its number, instead of a null view
        // failing later.
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Each row's texts joined by "=", each row followed by "|". */
    private static String rows(RecyclerView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = new ArrayList<>();
            for (TextView text : views(row(list, i), TextView.class)) texts.add(text.getText().toString());
            rows.append(String.join("=", texts)).append('|');
        }
        return rows.toString();
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A matching view is added without searching inside it. A view that neither matches nor is
        // a ViewGroup adds nothing.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** A ripple layout hands its click listener to its child, which the user's tap clicks. */
    private static void ripple(View parent, int id) {
        ((ViewGroup) parent.findViewById(id)).getChildAt(0).performClick();
    }

    private static String texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        // Each id must name a TextView on the activity, or the cast fails. The values are joined
        // with single spaces.
        for (int id : ids) texts.add(((TextView) activity.findViewById(id)).getText().toString());
        return String.join(" ", texts);
    }

    /** The latest dialog's message, when it is an AlertController's. */
    private static String dialogText() {
        // A dialog without this message view gives "", so waits can poll the text while other
        // dialogs show. The caller must still make sure some dialog exists.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_message);
        return message == null ? "" : message.getText().toString();
    }

    private static void ok() {
        // Assumes a dialog with this button is the latest one; otherwise the calls fail with a
        // null.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_positive_button).performClick();
    }
}
