/*
 * Runs the VoIP screens after signing in as alice: the dialer, outgoing and incoming calls, call
 * history, device contacts, voicemail, rates, SIP settings and the analytic timestamp. Calls are
 * checked through the voice service's current session and its history service. Media actions are
 * checked through PortSipSdk.MEDIA, which records them as text. The helpers at the end press
 * dialer keys by resource name, find views and list rows by text, answer the country picker with
 * the United Kingdom and read the next started activity. Some tests reach private fields by
 * reflection to drive what the screens keep to themselves.
 */
package org.velvaLin.smartphone.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.portsip.PortSipSdk;
import com.velvalin.ntvoipsdk.account.NtVoipAccount;
import com.velvalin.ntvoipsdk.model.NtSessionItem;
import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;
import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem.HISTORY_TYPE;
import com.velvalin.ntvoipsdk.service.NtHistoryService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.controller.AdvancedSettingsController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.purchase.service.CreditService;
import org.velvaLin.smartphone.voip.controller.CallController;
import org.velvaLin.smartphone.voip.controller.ContactController;
import org.velvaLin.smartphone.voip.controller.ContactDetailController;
import org.velvaLin.smartphone.voip.controller.DialerController;
import org.velvaLin.smartphone.voip.controller.RatesController;
import org.velvaLin.smartphone.voip.controller.VoicemailController;
import org.velvaLin.smartphone.voip.model.NtVoipAnalytic;

/**
 * The VoIP jobs against the SIP and backend stand-ins: dialer, calls out and in, history, device
 * contacts, voicemail, rates and SIP settings.
 */
public class VoipTest extends AppTest {

    /**
     * Covers clearing the field, entering +, switching the country, calling the full number and
     * opening the advanced settings from a key sequence.
     */
    @Test
    public void dialerCallsTheTypedNumberWithTheChosenCountry() throws Exception {
        signInAsAlice();
        TabController tab = tab(2);
        TextView field = tab.findViewById(R.id.screen_home_dialer_num_field);
        type(tab, "5");
        // A long press on backspace clears the whole field, not just the 5.
        tab.findViewById(R.id.screen_home_dialer_backspace).performLongClick();
        assertEquals("", field.getText().toString());
        // A long press on 0 enters +, so with the 1 below the field reads +1; after the UK pick it
        // reads +44, and 7700900000 gives +447700900000.
        tab.findViewById(R.id.screen_home_dialer_button_0).performLongClick();
        type(tab, "1");
        // picking the UK swaps the US prefix for its own
        pickTheUK(tab, R.id.dialer_fragment_country);
        type(tab, "7700900000");
        assertEquals("+447700900000", field.getText().toString());

        tab.findViewById(R.id.screen_home_dialer_button_call).performClick();
        // The call screen starts and the session's address keeps the plus sign.
        assertEquals(CallController.class, started(tab));
        assertEquals("+447700900000", session().getCallAddress());

        // With this sequence in the field, a long press on the contact key starts
        // AdvancedSettingsController.
        type(tab, "*#361*80#782*#");
        // consumed: lifting the finger does not also open Contacts
        assertTrue(tab.findViewById(R.id.screen_home_dialer_button_contact).performLongClick());
        assertEquals(AdvancedSettingsController.class, started(tab));
    }

    /**
     * With the +1 prefix typed before each number, the prefix is dropped: +1101 is called as 101
     * and +118005550100 as 18005550100.
     */
    @Test
    public void dialerDropsTheCountryPrefixForExtensionsAndTollFreeNumbers() throws Exception {
        signInAsAlice();
        TabController tab = tab(2);
        for (String number : new String[]{"101", "18005550100"}) {
            // Each round enters + and then 1 before the number.
            tab.findViewById(R.id.screen_home_dialer_button_0).performLongClick();
            type(tab, "1" + number);
            tab.findViewById(R.id.screen_home_dialer_button_call).performClick();
            assertEquals(number, session().getCallAddress());
        }
    }

    /**
     * Creates and destroys a dialer tab, then reads CreditService's private delegate list by
     * reflection; no DialerController may be left in it.
     */
    @Test
    public void dialerLeavesTheCreditServiceWithItsScreen() throws Exception {
        signInAsAlice();
        Robolectric.buildActivity(TabController.class, new Intent().putExtra(TabController.kTagSelectTabIndex, 2)).setup().destroy();
        Field delegates = CreditService.class.getDeclaredField("mDelegates");
        delegates.setAccessible(true);
        for (Object delegate : (List<?>) delegates.get(CreditService.getInstance())) {
            assertFalse(delegate instanceof DialerController);
        }
    }

    /**
     * The calling prompt shows before the far end answers, then the timer and the in-call title;
     * the buttons and a keypad digit reach the engine, End finishes the screen and records an
     * outgoing call, and destroying the screen stops the timer.
     */
    @Test
    public void outgoingCallConnectsTakesTheInCallButtonsAndEnds() throws Exception {
        signInAsAlice();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TalkApplication.getInstance().makeCall(host, "15551230101");
        // Only created, not resumed, so the first event from the far end can be seen before the
        // answer.
        ActivityController<CallController> screen = Robolectric.buildActivity(CallController.class, shadowOf(host).getNextStartedActivity()).create();
        CallController call = screen.get();
        TextView message = call.findViewById(R.id.messageLabel);
        String calling = call.getString(R.string.string_calling_prompt);
        // the far end's first event (trying) is shown before it answers
        for (int i = 0; i < 500 && !calling.contentEquals(message.getText()); i++) {
            // Runs one main-looper task at a time, at most 500, so the loop stops at the calling
            // prompt instead of running on past the answer.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(calling, message.getText().toString());
        screen.start().resume().visible();
        // The pattern accepts any time within the first ten seconds of the call.
        idleUntil(() -> message.getText().toString().matches("00:00:0\\d"));
        assertEquals(call.getString(R.string.string_in_call), call.getTitle());

        long id = session().getId();
        // Emptied so only the presses below are recorded.
        PortSipSdk.MEDIA.clear();
        // Keypad brings up the dialer keys, so the 5 below is sent as a tone.
        for (int button : new int[]{R.id.buttonMuteParent, R.id.buttonSpeakerParent, R.id.buttonHoldParent, R.id.buttonKeypadParent}) {
            call.findViewById(button).performClick();
        }
        call.findViewById(R.id.view_dialer_buttons_5).performClick();
        // Recorded in press order: mute on, speaker audio, hold, then the digit, with the session
        // id where the engine takes one.
        assertEquals("[mute true " + id + ", audio SPEAKER_PHONE, hold " + id + ", dtmf 5 " + id + "]", PortSipSdk.MEDIA.toString());

        call.findViewById(R.id.buttonEnd).performClick();
        assertTrue(call.isFinishing());
        // remoteHangUp returns false because the engine no longer holds this session.
        assertFalse(PortSipSdk.remoteHangUp(id));
        // Newest first, limited to one entry for this address.
        NtVoipHistoryItem item = history().fetchHistoryByAddress("15551230101", 1, "desc").get(0);
        assertEquals(HISTORY_TYPE.TYPE_OUTGOING, item.getType());
        assertTrue(item.getEndDate() != null);

        // the in-call timer ends with the screen
        screen.pause().stop().destroy();
        // Blanked so any later timer tick would write into it again.
        message.setText("");
        // Sleeps past one second of real time so a timer still running would have fired.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", message.getText().toString());
    }

    /**
     * A call screen opened with kTagCallInProgressOpen still sees the answer; an invite failure
     * then finishes it, and no call notification is left.
     */
    @Test
    public void callReopenedFromItsNotificationConnectsAndAFailureEndsIt() throws Exception {
        signInAsAlice();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TalkApplication.getInstance().makeCall(host, "15551230101");
        Intent reopened = shadowOf(host).getNextStartedActivity().putExtra(CallController.kTagCallInProgressOpen, true);
        ActivityController<CallController> screen = Robolectric.buildActivity(CallController.class, reopened).setup();
        // Waits for the far end to answer the session.
        idleUntil(() -> session().getAnswered());

        TalkApplication.getInstance().getVoipService().onInviteFailure(session().getId(), "Server Error", 500, "");
        idleUntil(screen.get()::isFinishing);
        screen.pause().stop();
        assertNull(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(CallController.kTagCallNotificationId));
    }

    @Test
    public void callScreenWithoutACallCloses() {
        signInAsAlice();
        // Only created: with no call in progress the screen is already finishing.
        ActivityController<CallController> screen = Robolectric.buildActivity(CallController.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    /**
     * The ringing screen shows the incoming container; Accept swaps it for the in-call container
     * once answered.
     */
    @Test
    public void incomingCallIsAnswered() throws Exception {
        CallController call = ring();
        assertEquals(View.VISIBLE, call.findViewById(R.id.incomingCallContainer).getVisibility());
        call.findViewById(R.id.buttonAccept).performClick();
        idleUntil(() -> call.findViewById(R.id.inCallContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, call.findViewById(R.id.incomingCallContainer).getVisibility());
    }

    @Test
    public void incomingCallIsDeclined() throws Exception {
        CallController call = ring();
        // Decline finishes the screen at once.
        call.findViewById(R.id.buttonDecline).performClick();
        assertTrue(call.isFinishing());
        // the engine holds no session for it any more
        assertFalse(PortSipSdk.remoteHangUp(session().getId()));
    }

    /**
     * When the far end hangs up unanswered, the screen finishes, notification 1000 opens the tabs
     * on tab 3, and history records a missed incoming call.
     */
    @Test
    public void unansweredCallBecomesAMissedCallNotification() throws Exception {
        CallController call = ring();
        // The far end hangs up before anyone answers.
        PortSipSdk.remoteHangUp(session().getId());
        idleUntil(call::isFinishing);
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabController.class.getName(), open.getComponent().getClassName());
        // 3 is the tab the history test opens with tab(3).
        assertEquals(3, open.getIntExtra(TabController.kTagSelectTabIndex, -1));
        assertEquals(HISTORY_TYPE.TYPE_INCOMING_MISSED,
                history().fetchHistoryByAddress("15559870000", 1, "desc").get(0).getType());
    }

    /**
     * Two calls with 15551230101 today form one grouped row under Today; the three-day-old call
     * sits under Older; clicking the grouped row calls back, and long press plus confirm deletes
     * the old call.
     */
    @Test
    public void historyGroupsTodayPerAddressCallsBackAndDeletes() throws Exception {
        signInAsAlice();
        saveCall("15551230101", HISTORY_TYPE.TYPE_OUTGOING, 0);
        saveCall("15551230101", HISTORY_TYPE.TYPE_INCOMING_MISSED, 0);
        saveCall("15559870000", HISTORY_TYPE.TYPE_INCOMING, 3);
        TabController tab = tab(3);
        RecyclerView list = tab.findViewById(R.id.history_controller_recycleview);
        // Four rows: Today header, grouped row, Older header, older call.
        assertEquals(4, list.getChildCount());
        assertEquals("Today", ((TextView) list.getChildAt(0).findViewById(R.id.history_header_cell_title)).getText().toString());
        // The grouped row's arrow container has two children, one per call today.
        assertEquals(2, ((ViewGroup) list.getChildAt(1).findViewById(R.id.history_cell_arrowcontainer)).getChildCount());
        assertEquals("Older", ((TextView) list.getChildAt(2).findViewById(R.id.history_header_cell_title)).getText().toString());

        list.getChildAt(1).performClick();
        assertEquals("15551230101", session().getCallAddress());
        assertEquals(CallController.class, started(tab));

        // Row 3 is the 15559870000 call; deleting it removes its Older header too, leaving two
        // rows.
        list.getChildAt(3).performLongClick();
        confirm();
        // Idle so the list is redrawn after the delete.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        assertEquals(0, history().fetchHistoryByAddress("15559870000", 1, "desc").size());
    }

    /**
     * Device contacts load into the list, the search filters them by name, a contact opens its
     * numbers, a number is called with +1, and uploading twice gives Success and then Already
     * Uploaded.
     */
    @Test
    public void contactsAreListedSearchedShownCalledAndUploaded() throws Exception {
        signInAsAlice();
        loadDeviceContacts();
        ContactController contacts = Robolectric.buildActivity(ContactController.class).setup().get();
        RecyclerView list = contacts.findViewById(R.id.contact_controller_recycleview);
        assertNotNull(row(list, "Bob Stone"));
        ((SearchView) find(contacts.getWindow().getDecorView(), v -> v instanceof SearchView)).setQuery("car", false);
        // Idle so the query filters the list and Bob Stone drops out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(list, "Bob Stone"));

        row(list, "Carol Diaz").performClick();
        ContactDetailController detail = Robolectric.buildActivity(ContactDetailController.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        RecyclerView numbers = detail.findViewById(R.id.contact_detail_controller_recycleview);
        assertNotNull(row(numbers, "carol@example.com"));
        // The shown (555) 987-0000 is called as +15559870000.
        row(numbers, "(555) 987-0000").performClick();
        assertEquals("+15559870000", session().getCallAddress());

        // The same upload runs twice; the second time the server reports it was already uploaded.
        for (String title : new String[]{"Success", "Already Uploaded"}) {
            // The upload cell is found by id anywhere among the list's views.
            find(list, v -> v.getId() == R.id.contact_upload_cell_click).performClick();
            confirm();
            idleUntil(() -> title.equals(dialogText(R.id.alert_controller_title)));
        }
    }

    /**
     * Two voicemails show; an unreadable file is cached but not played; refresh drops the one
     * removed on the server; play turns to pause; call back; deleting the last shows the empty
     * message; the player ends with the screen.
     */
    @Test
    public void voicemailsAreListedRefreshedPlayedCalledBackAndDeleted() throws Exception {
        signInAsAlice();
        // Every source reports a 1000 ms length and no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<VoicemailController> screen = Robolectric.buildActivity(VoicemailController.class).setup();
        VoicemailController voicemail = screen.get();
        // the player throws on a call in a wrong state, as on a device
        Field player = VoicemailController.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        ShadowMediaPlayer shadowPlayer = shadowOf((MediaPlayer) player.get(voicemail));
        shadowPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        RecyclerView list = voicemail.findViewById(R.id.voicemail_controller_recycleview);
        idleUntil(() -> list.getChildCount() == 2);
        // audio the player cannot read is not played
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("not audio"));
        ImageView first = list.getChildAt(0).findViewById(R.id.voicemail_cell_play);
        first.performClick();
        // Waits until the voicemail has been written to the cache file that the player is given.
        idleUntil(new File(voicemail.getCacheDir(), "Talk/tmp/tmp_voicemail.mp3")::exists);
        // The icon stays on play because the player could not read the file.
        assertEquals(R.drawable.icon_voicemail_play, shadowOf(first.getDrawable()).getCreatedFromResId());
        // Sources are back to normal for the playable voicemail below.
        DataSource.reset();

        // Removing index 1 on the server leaves one voicemail for the refresh to show.
        BackendServer.state().getJSONArray("voicemails").remove(1);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a pull-down would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(voicemail.findViewById(R.id.voicemail_controller_refresh))).onRefresh();
        idleUntil(() -> list.getChildCount() == 1);

        ImageView play = list.getChildAt(0).findViewById(R.id.voicemail_cell_play);
        play.performClick();
        // The icon turns to pause once playback runs.
        idleUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.icon_voicemail_pause);

        list.getChildAt(0).findViewById(R.id.voicemail_cell_call).performClick();
        assertEquals(CallController.class, started(voicemail));
        assertEquals("15551230101", session().getCallAddress());

        list.getChildAt(0).performLongClick();
        // Confirming deletes the voicemail on the server as well, emptying its list.
        confirm();
        // the last one gone, the list says there are none
        String none = voicemail.getString(R.string.string_you_have_no_voicemails);
        idleUntil(() -> row(list, none) != null);
        assertEquals(0, BackendServer.state().getJSONArray("voicemails").length());

        // the player goes with the screen
        screen.pause().stop().destroy();
        // END is the state the shadow player reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowPlayer.getState());
    }

    /**
     * After adding a Japan rate of 1.5, three numbers give the UK rate in cents, the Japan rate as
     * stored, and the not-found message for an unknown prefix.
     */
    @Test
    public void ratesShowTheServersRateOrTheNotFoundMessage() throws Exception {
        signInAsAlice();
        BackendServer.state().getJSONArray("rates").put(new JSONObject("{prefix: '81', location: 'Japan', rate: 1.5}"));
        RatesController rates = Robolectric.buildActivity(RatesController.class).setup().get();
        pickTheUK(rates, R.id.rates_controller_country);
        TextView field = rates.findViewById(R.id.rates_controller_field);
        // Picking the UK fills the field with +44.
        assertEquals("+44", field.getText().toString());
        String[][] cases = {{"+442079460000", "Calling United Kingdom cost 2\u00a2/min"}, {"+81312345678", "Calling Japan cost 1.5/min"},
                {"+99912345", rates.getString(R.string.nt_error_unable_to_find_rates)}};
        for (String[] c : cases) {
            field.setText(c[0]);
            rates.findViewById(R.id.rates_controller_button).performClick();
            idleUntil(() -> c[1].equals(dialogText(R.id.alert_controller_message)));
            // Dismissed so the next case's wait does not read this dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /**
     * The settings show the registered username 7001; saving 7002 with a password re-registers as
     * 7002, and saving with an empty password fails to connect and leaves SIP unregistered.
     */
    @Test
    public void sipSettingsShowTheAccountAndReRegisterWithTheNewOne() throws Exception {
        signInAsAlice();
        // The tab screen starts the SIP registration that the wait below looks for.
        Robolectric.buildActivity(TabController.class).setup();
        idleUntil(() -> TalkApplication.getInstance().isSipRegistered());
        AdvancedSettingsController settings = Robolectric.buildActivity(AdvancedSettingsController.class).setup().get();
        TextView username = settings.findViewById(R.id.advanced_settings_controller_username);
        TextView password = settings.findViewById(R.id.advanced_settings_controller_password);
        assertEquals("7001", username.getText().toString());
        assertEquals("Registered", ((TextView) settings.findViewById(R.id.advanced_settings_controller_status)).getText().toString());

        username.setText("7002");
        password.setText("sip7002pw");
        settings.findViewById(R.id.advanced_settings_controller_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7002", NtVoipAccount.getInstance().getUsername());
        assertTrue(TalkApplication.getInstance().isSipRegistered());

        password.setText("");
        settings.findViewById(R.id.advanced_settings_controller_save).performClick();
        idleUntil(() -> settings.getString(R.string.string_error_unable_to_connect_sip).equals(dialogText(R.id.alert_controller_message)));
        assertFalse(TalkApplication.getInstance().isSipRegistered());
    }

    /**
     * mCurrentTimeStamp in the analytic's map is Unix time in seconds, so it must be within 5 of
     * the clock divided by 1000.
     */
    @Test
    public void analyticTimestampIsTheTimeInSeconds() {
        long now = System.currentTimeMillis() / 1000;
        int stamp = new NtVoipAnalytic(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).getMap().get("mCurrentTimeStamp");
        assertTrue(Math.abs(stamp - now) < 5);
    }

    /** Alice signed in with the tab screen up, and the far end calling her: the call screen it opens. */
    private static CallController ring() throws Exception {
        signInAsAlice();
        TabController tab = tab(2);
        // The far end calls only once SIP is registered.
        idleUntil(() -> TalkApplication.getInstance().isSipRegistered());
        // A positive return is the new session's id.
        assertTrue(PortSipSdk.remoteCall("15559870000", false) > 0);
        // Idle so the tab screen reacts to the invite by starting the call screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(CallController.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CallController.class, next).setup().get();
    }

    private static TabController tab(int index) {
        TabController tab = Robolectric.buildActivity(TabController.class,
                new Intent().putExtra(TabController.kTagSelectTabIndex, index)).setup().get();
        // Idles after setup so the selected tab is built and its data loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    private static void type(Activity dialer, String keys) {
        for (char key : keys.toCharArray()) {
            // * and # map to the star and sharp buttons; each other key is used as is, so 5
            // resolves to screen_home_dialer_button_5.
            String name = key == '*' ? "star" : key == '#' ? "sharp" : String.valueOf(key);
            dialer.findViewById(dialer.getResources().getIdentifier("screen_home_dialer_button_" + name, "id", dialer.getPackageName())).performClick();
        }
    }

    private static NtHistoryService history() {
        return TalkApplication.getInstance().getVoipService().getHistoryService();
    }

    private static void saveCall(String address, HISTORY_TYPE type, int daysAgo) {
        // The L keeps daysAgo * 86400000L in long arithmetic; 3 gives a date 259200000 ms back.
        history().saveHistoryItem(new NtVoipHistoryItem(0, new Date(System.currentTimeMillis() - daysAgo * 86400000L), null, address,
                NtVoipHistoryItem.HISTORY_STATUS.STATUS_SUCCESSFUL.getId(), type.getId()));
    }

    /** The text of a view of the dialog on screen, or null. */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The list's row showing the text, or null. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the whole row rather than the matching TextView, so callers can click or
            // test the row.
            if (find(list.getChildAt(i), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        // Depth-first: the view itself first, then each child in order; the first match wins.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the United Kingdom in the country picker that the view opens. */
    private static void pickTheUK(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The picker's reply is built here: UK name, code and prefix 44 under the extras the
        // screen reads, delivered as RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("kTagIntentExtra_name", "United Kingdom").putExtra("kTagIntentExtra_code", "UK")
                .putExtra("kTagIntentExtra_prefix", "44"));
    }

    private static Class<?> started(Activity activity) throws Exception {
        // Takes the next started intent off the queue, so two calls read two different activities.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static NtSessionItem session() {
        // The voice service's current session, whose address, id and answered flag the call tests
        // read.
        return TalkApplication.getInstance().getVoipService().getCurrentSession();
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, the confirm step for deletes and
        // uploads.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_positive_button).performClick();
    }
}
