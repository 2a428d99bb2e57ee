/*
 * Robolectric tests of app launch and of TabController, run against AppTest's local backend with
 * the runtime permissions granted before each test. A launch builds SplashController from the
 * package's launch intent and pops the intents it started in order. TabController is then built
 * from the started intent to check the selected page and tab titles. Other tests change backend
 * state, the package version, the SIP password or a permission, then wait with idleUntil for a
 * dialog found by its title through ShadowDialog. The last test follows the country picker's
 * result back into the dialer.
 */
package org.velvaLin.smartphone.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertListController;
import org.velvaLin.smartphone.alert.controller.cell.AlertListTitleSubtitleCell;
import org.velvaLin.smartphone.alert.model.AlertItem;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.AppIntroController;
import org.velvaLin.smartphone.common.controller.CountrySelectController;
import org.velvaLin.smartphone.common.controller.SettingsController;
import org.velvaLin.smartphone.common.controller.SplashController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;

/**
 * The launch and the tab screen's own checks: sign-in options or tabs, the remembered or asked-for
 * tab, the password and update checks against the server, the SIP failure dialog, the country picker.
 */
public class LaunchTest extends AppTest {

    /**
     * updateCheckWaitsForThePermissionAnswer later denies CAMERA again to take the other path.
     */
    @Before
    public void grantPermissions() {
        // With every runtime permission granted the tabs go straight on to the update check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** Launches as the launcher does, with these extras (as a push would add), and returns the splash. */
    private static Activity launch(Intent extras) {
        // putExtras adds the test's extras to the real launch intent, so the splash sees both, and
        // setup() carries the activity through its lifecycle to visible.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtras(extras);
        return Robolectric.buildActivity(SplashController.class, intent).setup().get();
    }

    private static ActivityController<TabController> tabs(Intent intent) {
        return Robolectric.buildActivity(TabController.class, intent).setup();
    }

    /** The showing dialog with this title, or null (push is not available here, so its "Oops..." may show too). */
    private static Dialog dialog(String title) {
        // Dialogs that were shown and dismissed are skipped; only a still-showing one whose title
        // view matches is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(text(dialog, R.id.alert_controller_title))) {
                return dialog;
            }
        }
        return null;
    }

    private static Dialog awaitDialog(String title) throws InterruptedException {
        // idleUntil returns nothing, so the dialog is looked up again once it appears.
        idleUntil(() -> dialog(title) != null);
        return dialog(title);
    }

    private static String text(Dialog dialog, int id) {
        // A dialog without that view throws here, because findViewById returns null.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithoutAccountShowsSignInOptions() {
        Activity splash = launch(new Intent());

        // Without an account the splash starts sign-in options and finishes itself, so back does
        // not return to it.
        assertEquals(SignInOptionController.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchWithAccountOpensTabsOnRememberedTabWithIntroOnTop() {
        signInAsAlice();
        // Index 3 is the History page in the title list below.
        SettingsController.setCurrentTab(3);
        Activity splash = launch(new Intent());

        // getNextStartedActivity removes intents in start order, so the intro was started before
        // the tabs intent read next.
        assertEquals(AppIntroController.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Intent tabIntent = shadowOf(splash).getNextStartedActivity();
        TabController tabs = tabs(tabIntent).get();

        ViewPager pager = tabs.findViewById(R.id.vp_horizontal_ntb);
        assertEquals(3, pager.getCurrentItem());
        String[] titles = {"Friends", "Messages", "Dialer", "History", "More"};
        // The bar must hold five tabs, each titled by its child's ntb_title view.
        assertEquals(titles.length, tabs.getNavigationBar().getModels().size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getNavigationBar().getChildAt(i).findViewById(R.id.ntb_title)).getText().toString());
        }

        // A tab asked for in the intent wins over the remembered one; a second launch skips the intro.
        AccountDAO.getInstance().setFirstTimeIntro(false);
        // Index 1 is Messages; with the intro already seen only TabController is started, so the
        // following pop is null.
        splash = launch(new Intent().putExtra(TabController.kTagSelectTabIndex, 1));
        tabIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabController.class.getName(), tabIntent.getComponent().getClassName());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        tabs = tabs(tabIntent).get();
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());
    }

    @Test
    public void passwordChangedOnServerLogsOut() throws Exception {
        signInAsAlice();
        ActivityController<TabController> controller = tabs(new Intent());
        // A non-empty user hash is the signal waited on before resuming.
        idleUntil(() -> !AccountDAO.getInstance().getUserHash().isEmpty());

        // Unchanged: resuming again shows nothing (watched for a bounded while).
        controller.pause().resume();
        // About one second of sleep and idle, long enough for a dialog to appear if the resume
        // produced one.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, dialog("Password Update"));

        // Changing the first seeded user's password on the server makes the next resume find it
        // changed.
        BackendServer.state().getJSONArray("users").getJSONObject(0).put("password", "newpass99");
        controller.pause().resume();
        // Confirming must clear the stored account and send the tabs to sign-in options.
        awaitDialog("Password Update").findViewById(R.id.alert_controller_positive_button).performClick();

        assertFalse(AccountDAO.getInstance().hasAccount());
        assertEquals(SignInOptionController.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverAskingForNewerVersionShowsUpdateDialog() throws Exception {
        signInAsAlice();
        // Versions compare number by number: 1.9 is below 1.10.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
        // Compared as text, "1.9" would sort above "1.10", so the dialog shows only if the parts
        // compare as numbers.
        BackendServer.state().put("version", new JSONObject().put("minRequiredVersion", "1.10").put("message", "Please update."));
        tabs(new Intent());

        Dialog dialog = awaitDialog("A new version is available.");
        assertEquals("Please update.", text(dialog, R.id.alert_controller_message));
    }

    @Test
    public void updateCheckWaitsForThePermissionAnswer() throws Exception {
        signInAsAlice();
        // Only CAMERA is denied after the Before grant, so the tabs request it and hold the update
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        BackendServer.state().put("version", new JSONObject().put("minRequiredVersion", "1.1").put("message", "Please update."));
        TabController tabs = tabs(new Intent()).get();

        // Answering the CAMERA request with a denial must still let the update check go on.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        awaitDialog("A new version is available.");
    }

    @Test
    public void aListDialogShowsAgain() {
        // A host activity is needed to show dialogs on; the same list controller is shown twice.
        Activity host = Robolectric.buildActivity(SignInOptionController.class).setup().get();
        AlertListController list = new AlertListController(host, null);
        List<AlertItem> items = Collections.singletonList(new AlertItem("7001", "Mobile1", -1));
        list.show(true, "Accounts", "Select an account", items, AlertListTitleSubtitleCell.class, R.layout.alert_list_title_subtitle_cell, 3);
        list.show(true, "Accounts", "Select again", items, AlertListTitleSubtitleCell.class, R.layout.alert_list_title_subtitle_cell, 3);
        // The latest dialog must carry the second message, so the second show is not ignored.
        assertEquals("Select again", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_list_controller_message)).getText().toString());
    }

    @Test
    public void sipRegistrationFailureShowsOops() throws Exception {
        signInAsAlice();
        tabs(new Intent());
        // Registration must first succeed with the seeded credentials, with no failure dialog
        // showing.
        idleUntil(() -> TalkApplication.getInstance().isSipRegistered());
        assertEquals(null, dialog("Oops…"));

        // An empty SIP password makes the next login's registration fail, which must raise the
        // dialog.
        AccountDAO.getInstance().setSipPassword("");
        TalkApplication.getInstance().loginCommunication();

        Dialog dialog = awaitDialog("Oops…");
        assertEquals("Unable to connect to the phone service.", text(dialog, R.id.alert_controller_message));
    }

    @Test
    public void countryPickerReturnsNameCodeAndPrefixToDialer() throws Exception {
        signInAsAlice();
        // Index 2 opens the Dialer page, which holds the country button.
        TabController tabs = tabs(new Intent().putExtra(TabController.kTagSelectTabIndex, 2)).get();
        tabs.findViewById(R.id.dialer_fragment_country).performClick();

        Intent pick = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CountrySelectController.class.getName(), pick.getComponent().getClassName());
        CountrySelectController picker = Robolectric.buildActivity(CountrySelectController.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.country_select_controller_recycleview);
        // RecyclerView binds rows only after measure and layout; the tall 1000 by 10000 box lays
        // out rows 16 and 17, otherwise findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        // The account's country is checked; picking another returns it.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(17).itemView.findViewById(R.id.country_select_cell_check).getVisibility());
        // Row 17 is the account's country and row 16 is the one picked, which returns the United
        // Kingdom values.
        list.findViewHolderForAdapterPosition(16).itemView.performClick();

        // The click must end the picker with RESULT_OK and name, code and prefix extras.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("United Kingdom", result.getStringExtra(CountrySelectController.kTagIntentExtra_name));
        assertEquals("GBR", result.getStringExtra(CountrySelectController.kTagIntentExtra_code));
        assertEquals("44", result.getStringExtra(CountrySelectController.kTagIntentExtra_prefix));

        // Delivering the result as the reply to pick makes the tabs store the code in AccountDAO
        // and relabel the dialer button.
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("GBR", AccountDAO.getInstance().getCountryCode());
        assertEquals("Selected Country (GBR)", ((TextView) tabs.findViewById(R.id.dialer_fragment_country)).getText().toString());
    }
}
