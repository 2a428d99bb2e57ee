/*
 * Tests the friends features: the friends tab's list, search, refresh and buttons; a sync that
 * finishes after the screen closes; and adding friends from a scanned QR code, from a card
 * arriving over the message broker and from a link. It also tests sharing one's own code. row,
 * dialogMessage and the broker helpers are public so EmergencyTest can reuse them. connect logs
 * into the local RabbitMQ broker as another account, listen binds a private queue to that
 * account's routing key on the messages exchange, and awaitIQ polls that queue for one kind of IQ.
 */
package org.velvaLin.smartphone.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.controller.DLFriendController;
import org.velvaLin.smartphone.common.controller.FriendScanController;
import org.velvaLin.smartphone.common.controller.FriendsController;
import org.velvaLin.smartphone.common.controller.ShareContactController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.messaging.controller.ChatController;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;
import org.velvaLin.smartphone.voip.controller.CallController;

public class FriendsTest extends AppTest {

    @Test
    public void friendsTabListsSearchesRefreshesAndActs() throws Exception {
        signInAsAlice();
        Activity tabs = Robolectric.buildActivity(TabController.class,
                new Intent().putExtra(TabController.kTagSelectTabIndex, 0)).setup().get();
        // Bob lists Alice as his emergency contact, so his row offers the emergency call.
        idleUntil(() -> row(tabs, "Bob Stone") != null
                && row(tabs, "Bob Stone").findViewById(R.id.friends_cell_emergency).getVisibility() == View.VISIBLE);

        // A friend the server gained (who never listed Alice) shows after a pull to refresh.
        BackendServer.state().getJSONArray("friends").put(new JSONObject()
                .put("id", "2").put("user", "1001").put("name", "Carl Home").put("voip", "7002"));
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // through reflection runs what a pull does without a touch gesture.
        SwipeRefreshLayout refresh = tabs.findViewById(R.id.friends_controller_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idleUntil(() -> row(tabs, "Carl Home") != null);
        // The new friend has no entry in the emergency list, so the badge stays hidden.
        assertEquals(View.GONE, row(tabs, "Carl Home").findViewById(R.id.friends_cell_emergency).getVisibility());

        SearchView search = find(tabs.getWindow().getDecorView(), SearchView.class);
        // The lower-case query still keeps the row whose title starts with a capital letter, so
        // the filter does not require matching case.
        search.setQuery("carl", false);
        idleUntil(() -> row(tabs, "Bob Stone") == null);
        assertNotNull(row(tabs, "Carl Home"));
        search.setQuery("", false);
        idleUntil(() -> row(tabs, "Bob Stone") != null);

        // getNextStartedActivity consumes each intent, so the second assertion sees only the call
        // button's intent.
        row(tabs, "Bob Stone").findViewById(R.id.friends_cell_text).performClick();
        assertEquals(ChatController.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        row(tabs, "Bob Stone").findViewById(R.id.friends_cell_call).performClick();
        assertEquals(CallController.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // The More tab is beyond the kept pages, so going there and back makes the list's view anew;
        // it still listens once.
        ViewPager pager = tabs.findViewById(R.id.vp_horizontal_ntb);
        // false skips the smooth scroll. Idling after each move runs the page changes, which tear
        // down the friends page's view and build it again.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The name prefix also matches FriendsController's nested and anonymous classes. A count
        // of 1 shows that rebuilding the view did not register a second receiver.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getName().startsWith(FriendsController.class.getName())).count());
    }

    @Test
    public void aSyncEndingAfterTheTabsCloseStillStoresTheList() throws Exception {
        signInAsAlice();
        ActivityController<TabController> tabs = Robolectric.buildActivity(TabController.class,
                new Intent().putExtra(TabController.kTagSelectTabIndex, 0)).setup();
        idleUntil(() -> row(tabs.get(), "Bob Stone") != null);
        BackendServer.state().getJSONArray("friends").put(new JSONObject()
                .put("id", "2").put("user", "1001").put("name", "Carl Home").put("voip", "7002"));
        // The server answers the sync only once the tabs are gone.
        synchronized (BackendServer.class) {
            // The request goes out and the tabs are destroyed while this thread holds
            // BackendServer's class lock. Leaving the block lets the reply through, as the comment
            // above relies on.
            FriendsService.getInstance().requestAll();
            tabs.pause().stop().destroy();
        }
        // Finding the new friend's 7002 shows the reply was stored even though no screen was left
        // to show it.
        idleUntil(() -> FriendsService.getInstance().fetch("7002") != null);
    }

    @Test
    public void scanningAFriendsCodeAddsThemAndSendsMyCard() throws Exception {
        // Removing the server's first friend lets the scanned card be added as new; lastFriend
        // later shows the appended entry.
        BackendServer.state().getJSONArray("friends").remove(0);
        signInAsAlice();
        idleUntil(() -> TalkApplication.getInstance().getMessagingService().isConnected());
        Channel bob = listen("7101", "sipB7101z");
        FriendScanController scan = Robolectric.buildActivity(FriendScanController.class).setup().get();

        // Text that is not a card is refused on the phone, so its dialog is there at once.
        scan.handleResult(new Result("garbage", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Unable to read QR code.", dialogMessage());

        // A decoded frame leaves the camera without a handler; a refused add hands it back.
        ZXingScannerView camera = find(scan.getWindow().getDecorView(), ZXingScannerView.class);
        camera.setResultHandler(null);
        // A card for an account the server refuses to add.
        scan.handleResult(new Result(new QRItem("Nobody", "7999", "15550000000").getData(), null, null, BarcodeFormat.QR_CODE));
        idleUntil(() -> dialogMessage().equals("Unable to add friend. Please try again later"));
        // The handler lives in ZXingScannerView's private field mResultHandler. It must point back
        // at the screen so the next frame is handled again.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        assertEquals(scan, handler.get(camera));

        scan.handleResult(new Result(bobsCard(), null, null, BarcodeFormat.QR_CODE));
        // An accepted card finishes the screen with RESULT_OK and returns the scanned item in its
        // result intent.
        idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("7101", ((QRItem) shadowOf(scan).getResultIntent().getSerializableExtra(FriendScanController.kTagScannedItem)).getAccount());
        assertEquals("1001 7101", lastFriend());
        // The IQ of type addtoqrlist from the signed-in account reaches the other account's queue,
        // and its extras carry the signed-in user's own card.
        IQItem card = awaitIQ(bob, IQItem.kTagIQType_addtoqrlist, "7001@velvalin");
        assertEquals("7001", new QRItem(card.getExtras()).getAccount());
        bob.getConnection().close();
    }

    @Test
    public void aCardFromTheBrokerAddsItsSenderToMyList() throws Exception {
        // Bob scanned Alice's code, which she does not know yet; his app sends her his card.
        BackendServer.state().getJSONArray("friends").remove(0);
        signInAsAlice();
        Activity tabs = Robolectric.buildActivity(TabController.class,
                new Intent().putExtra(TabController.kTagSelectTabIndex, 0)).setup().get();
        // Only connect is used here: this channel sends, so no queue of its own is needed.
        Channel bob = connect("7101", "sipB7101z");
        // The app's queue is named from the account and the device ID. Waiting for a consumer on
        // it keeps the publish below from running ahead of the app's start-up.
        idleUntil(() -> consumers(bob, "7001@velvalin-" + MessageUtils.generateDeviceID()) > 0);
        // Publishes to the messages exchange with the recipient's address as the routing key; the
        // body is the IQ's data as bytes.
        bob.basicPublish("messages", "7001@velvalin", null, new IQItem("", "7101@velvalin", "7001",
                IQItem.kTagIQType_addtoqrlist, 1, bobsCard()).getData().getBytes());
        idleUntil(() -> row(tabs, "Bob Stone") != null);
        assertEquals("1001 7101", lastFriend());
        bob.getConnection().close();
    }

    @Test
    public void friendLinkAddsTheFriendOrAsksToSignIn() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dl.friendlink.example/qrcode?requestid=" + bobsCard()));
        // The manifest resolves the link's host and path to DLFriendController. The card rides in
        // the requestid parameter.
        assertEquals(DLFriendController.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity noAccount = Robolectric.buildActivity(DLFriendController.class, link).setup().get();
        // With no account signed in, the link screen sends the user to the sign-in options.
        assertEquals(SignInOptionController.class.getName(), shadowOf(noAccount).getNextStartedActivity().getComponent().getClassName());

        BackendServer.state().getJSONArray("friends").remove(0);
        signInAsAlice();
        Activity dl = Robolectric.buildActivity(DLFriendController.class, link).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogMessage().startsWith("Successfully added Bob Stone"));
        assertEquals("1001 7101", lastFriend());
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_positive_button).performClick();
        assertEquals(TabController.class.getName(), shadowOf(dl).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareContactShowsMyCodeAndInvitesByEmail() throws Exception {
        signInAsAlice();
        Activity share = Robolectric.buildActivity(ShareContactController.class).setup().get();
        // Only checks that a bitmap was set; its contents are not decoded here.
        assertNotNull(((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_contact_controller_qrcode)).getDrawable()).getBitmap());
        share.findViewById(R.id.share_contact_controller_invite).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The invite embeds a friend link carrying the user's own card, in the same form the link
        // test opens.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://dl.friendlink.example/qrcode?requestid="
                + new QRItem("Alice Walker", "7001", "15551230001").getData()));
    }

    /** The friend row showing this name, or null. */
    public static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.friends_controller_recycleview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are searched, as in EmergencyTest's row.
            TextView title = list.getChildAt(i).findViewById(R.id.friends_cell_title);
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // Depth-first search that returns the first match. The ViewGroup check sits in the loop
        // condition, so a plain view simply ends the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Bob's contact card, as his QR code and friend link carry it. */
    private static String bobsCard() {
        return new QRItem("Bob Stone", "7101", "15551230101").getData();
    }

    /** The user and account of the server's newest friend entry. */
    private static String lastFriend() throws Exception {
        JSONArray friends = BackendServer.state().getJSONArray("friends");
        return friends.getJSONObject(friends.length() - 1).get("user") + " " + friends.getJSONObject(friends.length() - 1).get("voip");
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_message)).getText().toString();
    }

    /** A channel on the local broker, logged in as that account. */
    public static Channel connect(String sip, String secret) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // The account's @ is written as %40 because a bare @ would end the user-info part of the
        // AMQP URI. The secret follows the colon, and the host is localhost.
        factory.setUri("amqp://" + sip + "%40velvalin:" + secret + "@localhost");
        return factory.newConnection().createChannel();
    }

    /** A channel whose own queue gets a copy of everything sent to that account. */
    public static Channel listen(String sip, String secret) throws Exception {
        Channel channel = connect(sip, secret);
        // queueDeclare() with no arguments makes a server-named, exclusive, auto-delete queue.
        // Binding it with the account's address copies everything routed to that account.
        channel.queueBind(channel.queueDeclare().getQueue(), "messages", sip + "@velvalin");
        return channel;
    }

    /** The next IQ of this type from this sender on listen's queue; others' messages are skipped. */
    public static IQItem awaitIQ(Channel channel, int type, String sender) throws Exception {
        // Allows up to 500 polls. Only an empty poll sleeps 20 ms, so a quiet queue fails after
        // about ten seconds. Messages of another type or sender are acknowledged and dropped.
        for (int i = 0; i < 500; i++) {
            // An empty queue name is the queue last declared on the channel: listen's own.
            GetResponse response = channel.basicGet("", true);
            // The body is decoded as UTF-8 and parsed back into an IQItem.
            IQItem iq = response == null ? null : new IQItem(new String(response.getBody(), StandardCharsets.UTF_8));
            if (iq != null && iq.getType() == type && sender.equals(iq.getSender())) return iq;
            if (iq == null) Thread.sleep(20);
        }
        throw new AssertionError("no IQ " + type + " from " + sender);
    }

    private static int consumers(Channel channel, String queue) {
        // A passive declare of a missing queue closes its channel with an error. A throwaway
        // channel therefore takes that error, which becomes 0, and the caller's channel stays
        // open.
        try (Channel check = channel.getConnection().createChannel()) {
            return check.queueDeclarePassive(queue).getConsumerCount();
        } catch (Exception e) {
            return 0;
        }
    }
}
