/*
 * Exercises the More tab of TabController and the screens it leads to, with Alice signed in.
 * openMoreTab keeps the ActivityController so tests can pause, resume or destroy the tab, and
 * row() forces a fixed-size layout on each call so rows past the first screen get bound. The
 * device-change tests put a finished set-up into EZConfigureService, resume the tab, and find the
 * offer dialog by its title. Accepting the offer holds the BackendServer lock while tapping Yes,
 * then waits for the request threads so the account is checked only after they end.
 */
package org.velvaLin.smartphone.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.velvalin.ntvoipsdk.account.NtVoipAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.SettingsController;
import org.velvaLin.smartphone.common.controller.ShareContactController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.view.NtAvatar;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.emergency.controller.EmergencyListController;
import org.velvaLin.smartphone.ezconfigure.controller.EZManageController;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;
import org.velvaLin.smartphone.purchase.controller.PurchaseCreditController;
import org.velvaLin.smartphone.support.controller.SupportController;
import org.velvaLin.smartphone.voip.controller.RatesController;
import org.velvaLin.smartphone.voip.controller.VoicemailController;

/** The More tab: its header, its menu rows, the settings screen and the ezLINQ account move. */
public class MoreTabTest extends AppTest {

    /**
     * Set by openMoreTab and null before it; the controller is kept so tests can drive the tab's
     * lifecycle.
     */
    private ActivityController<TabController> tabController;
    private TabController tabs;
    private RecyclerView menu;

    private void openMoreTab() {
        // Tab index 4 selects the More tab.
        tabController = Robolectric.buildActivity(TabController.class, new Intent(RuntimeEnvironment.getApplication(), TabController.class)
                .putExtra(TabController.kTagSelectTabIndex, 4)).setup();
        tabs = tabController.get();
        menu = tabs.findViewById(R.id.slide_menu_controller_recycleview);
    }

    private View row(int position) {
        // Lays the list out on a full screen, so the row is bound once scrolled to.
        menu.scrollToPosition(position);
        // EXACTLY specs fix a 1080 by 1920 layout, so after scrollToPosition the target row is
        // bound and findViewHolderForAdapterPosition can return it.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View parent, int id) {
        // Throws on a null parent; callers check that the row exists first where it may not.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsAccountNumberSmsPlanAndAvatar() throws Exception {
        signInAsAlice();
        // The avatar URL points at the test server named by a system property.
        AccountDAO.getInstance().setImage(System.getProperty("velvalin.server") + "/users/1001/image");
        openMoreTab();

        // The header is row 0. The wait ends only once the SMS state text is set and the avatar's
        // drawable has loaded.
        idleUntil(() -> row(0) != null && text(row(0), R.id.side_menu_header_cell_sms).equals("SMS enabled")
                && ((NtAvatar) row(0).findViewById(R.id.side_menu_header_cell_avatar)).getBigImage().getDrawable() != null);
        View header = row(0);
        assertEquals("Alice Walker", text(header, R.id.side_menu_header_cell_name));
        assertEquals("Mobile1", text(header, R.id.side_menu_header_cell_alias));
        assertEquals("alice@example.com", text(header, R.id.side_menu_header_cell_email));
        assertEquals("+1 (555) 123-0001", text(header, R.id.side_menu_header_cell_phone));
        // The plan icon is compared by the resource id its drawable was created from.
        assertEquals(R.drawable.icon_idgroup_2,
                shadowOf(((ImageView) header.findViewById(R.id.side_menu_header_cell_plan)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowsOpenTheirScreensWithCreditAndDisclaimer() throws Exception {
        signInAsAlice();
        openMoreTab();

        // Row 1 shows the account credit once it has been fetched.
        idleUntil(() -> row(1) != null && text(row(1), R.id.side_menu_cell_credit).equals("$5.50"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.side_menu_cell_credit).getVisibility());
        // Rows 1 to 7, in this order, each open one of these screens.
        Class<?>[] screens = {PurchaseCreditController.class, ShareContactController.class, VoicemailController.class,
                RatesController.class, EmergencyListController.class, EZManageController.class, SettingsController.class};
        for (int i = 0; i < screens.length; i++) {
            // Each click's intent is taken off the queue in turn, so every row is checked against
            // its own screen.
            row(i + 1).performClick();
            assertEquals(screens[i].getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        }
        // Row 8 is the disclaimer row that follows the menu entries.
        assertTrue(text(row(8), R.id.side_menu_disclaimer_cell_title).startsWith("No access to Emergency Services"));
    }

    @Test
    public void settingsShowsVersionHandsAccountToSupportAndLogsOut() throws Exception {
        signInAsAlice();
        SettingsController settings = Robolectric.buildActivity(SettingsController.class).setup().get();
        // The version label is read through the decor view.
        assertEquals("1.0", text(settings.getWindow().getDecorView(), R.id.settings_controller_version));

        settings.findViewById(R.id.settings_controller_support).performClick();
        Intent support = shadowOf(settings).getNextStartedActivity();
        assertEquals(SupportController.class.getName(), support.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(SupportController.class, support).setup().get();
        // The support screen shows its chat in a web view; the HTML it loads must contain the
        // account's details.
        WebView web = chat.findViewById(R.id.support_controller_chat).findViewById(R.id.crisp_view_webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        for (String value : new String[]{"alice@example.com", "Alice Walker", "1001", "Mobile1"}) {
            assertTrue(value, html.contains(value));
        }

        settings.findViewById(R.id.settings_controller_logout).performClick();
        // Logout clears the account off the main thread, so the test waits before checking the
        // next screen.
        idleUntil(() -> !AccountDAO.getInstance().hasAccount());
        assertEquals(SignInOptionController.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void leavingDuringTheFirstSetUpWaitKeepsItForLater() throws Exception {
        // Any exception on another thread is recorded here instead of reaching the previous
        // default handler, so a crash after the tab is destroyed fails the assertion below.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            signInAsAlice();
            // The flag is set before the tab opens, so the tab starts its first set-up wait.
            EZConfigureService.getInstance().mFirstTimeAndWantsToConfigure = true;
            openMoreTab();
            tabController.pause().stop().destroy();
            // Lets background work run past the destroy; the idle then runs whatever it posted to
            // the main looper.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The previous handler is restored even if a step above throws.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash.get());
        // Leaving mid-wait keeps the flag set for a later visit.
        assertTrue(EZConfigureService.getInstance().mFirstTimeAndWantsToConfigure);
    }

    /** Leaves a finished ezLINQ set-up on the device the way EZConfiguredController does, then resumes the tab. */
    private Dialog ezlinqConfiguredOn(int deviceId, String phone, String sipName) throws Exception {
        signInAsAlice();
        openMoreTab();
        // The item carries the device id as a string, and its DeviceItem holds the alias, number
        // and SIP name the account should move to.
        EZConfigureItem item = new EZConfigureItem(sipName, "sipA7002y", "localhost", String.valueOf(deviceId));
        item.setDeviceItem(new DeviceItem("Home ezLINQ", sipName, "ezlinq", 6, deviceId, phone, sipName));
        EZConfigureService.getInstance().mConfigureItem = item;
        EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts = true;
        // Pausing and resuming makes the tab run its account-change check.
        tabController.pause().resume();
        // The tab also tells that push is unavailable here: the offer is the dialog titled ezLINQ.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without an alert title view give null here and are skipped.
            TextView title = dialog.findViewById(R.id.alert_controller_title);
            if (title != null && title.getText().toString().equals("ezLINQ")) {
                return dialog;
            }
        }
        // Null when the tab showed no offer.
        return null;
    }

    private Dialog ezlinqConfiguredOnDevice102() throws Exception {
        Dialog dialog = ezlinqConfiguredOn(102, "15551230002", "7002");
        // The offer's message shows device 102's number formatted for display.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.alert_controller_message).contains("+1 (555) 123-0002"));
        return dialog;
    }

    @Test
    public void acceptingTheEzlinqOfferMovesTheAccountAndReloginsOnIt() throws Exception {
        // The backend answers nothing until Yes is tapped, so device 101's number lookups come back
        // after the move; each request thread is waited for before the account is checked.
        List<Thread> requests = new ArrayList<>();
        // Request threads are picked out by a WSRest frame in their stack while the lock is held,
        // so they are still waiting and get listed.
        synchronized (BackendServer.class) {
            ezlinqConfiguredOnDevice102().findViewById(R.id.alert_controller_positive_button).performClick();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (Arrays.toString(thread.getStackTrace()).contains(WSRest.class.getName())) requests.add(thread);
            }
        }
        // Each thread gets up to ten seconds. The main looper is then idled to run the results
        // they posted.
        for (Thread thread : requests) thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        AccountDAO account = AccountDAO.getInstance();
        // Every account field, and both SDK accounts, have moved to device 102.
        assertEquals("102", account.getDeviceId());
        assertEquals("Home ezLINQ", account.getAlias());
        assertEquals("15551230002", account.getDid());
        assertEquals("7002", account.getSipUsername());
        assertEquals("7002", NtVoipAccount.getInstance().getUsername());
        assertEquals("7002", MessagingAccount.getInstance().getUsername());
        assertFalse(EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts);
        // The header picks up the new alias.
        idleUntil(() -> text(row(0), R.id.side_menu_header_cell_alias).equals("Home ezLINQ"));
    }

    @Test
    public void decliningTheEzlinqOfferOnlyClearsTheFlag() throws Exception {
        // Tapping No leaves the account on device 101.
        ezlinqConfiguredOnDevice102().findViewById(R.id.alert_controller_negative_button).performClick();

        assertEquals("101", AccountDAO.getInstance().getDeviceId());
        assertEquals("7001", NtVoipAccount.getInstance().getUsername());
        assertFalse(EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts);
    }

    @Test
    public void noOfferWhenTheEzlinqIsTheCurrentDevice() throws Exception {
        // A set-up on the current device and number shows no offer, so the helper returns null.
        assertNull(ezlinqConfiguredOn(101, "15551230001", "7001"));
        assertEquals("101", AccountDAO.getInstance().getDeviceId());
    }
}
