/*
 * Drives the messaging screens in Robolectric while a second RabbitMQ connection, opened in the
 * test as Bob, plays the far end. Bob's server-named queue is bound to the "messages" exchange
 * under his address, and every delivered body lands as a UTF-8 string in mBobInbox. Tests make the
 * app send through its views and then pull from that inbox with bobReceives, which throws away
 * whatever does not match. To make the app receive, a test publishes to Alice's routing key. Setup
 * waits for Alice's subscriptions before each test, and teardown closes Bob's connection. The
 * small view helpers return null, "" or false for rows not yet laid out, so they can sit inside
 * polled conditions.
 */
package org.velvaLin.smartphone.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.controller.ScanController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.service.MyFirebaseMessagingService;
import org.velvaLin.smartphone.messaging.controller.ChatController;
import org.velvaLin.smartphone.messaging.controller.NewMessageController;
import org.velvaLin.smartphone.messaging.controller.NewMessageDialerController;
import org.velvaLin.smartphone.messaging.controller.ParticipantController;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;

/**
 * Messaging as the signed-in Alice (7001) over the real broker, with Bob (7101) on the far end as
 * a plain AMQP client bound to the "messages" exchange the way the SDK binds its queues.
 */
public class MessagingTest extends AppTest {

    /**
     * Full addresses, used as routing keys on the exchange and as sender and recipient inside
     * message items. Chat screens are opened with the bare number instead, as in
     * chatIntent("7101").
     */
    private static final String ALICE = "7001@velvalin";
    private static final String BOB = "7101@velvalin";
    /**
     * The two list views that row() reads most often: the chat bubbles and the new-message picker.
     */
    private static final int CHAT = R.id.chat_controller_recycleview;
    private static final int PICKER = R.id.new_message_controller_recycleview;

    /**
     * Made fresh for each test in setup and closed after it, so no binding or consumer carries
     * over between tests.
     */
    private Connection mBob;
    private Channel mBobChannel;
    private String mBobQueue;
    /**
     * Filled by the consumer callback on the client's delivery thread and drained by bobReceives
     * on the test thread. Bodies stay in arrival order and are removed as they are polled, so a
     * message skipped by one bobReceives call is not seen by a later one.
     */
    private final BlockingQueue<String> mBobInbox = new LinkedBlockingQueue<>();

    @Before
    public void signInAndStartBob() throws Exception {
        // Alice is signed in before Bob connects, because the wait at the end of this method looks
        // for her queue's consumers.
        signInAsAlice();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(BOB);
        factory.setPassword("sipB7101z");
        // No host or port is set, so the factory's defaults are used.
        mBob = factory.newConnection();
        mBobChannel = mBob.createChannel();
        // With no arguments, queueDeclare gives a server-named, exclusive, auto-delete queue, so
        // each test starts with an empty queue that goes away with mBob.
        mBobQueue = mBobChannel.queueDeclare().getQueue();
        // Bob's full address is the binding key, so anything the app routes to Bob lands here; the
        // group test adds a second binding for another member.
        mBobChannel.queueBind(mBobQueue, "messages", BOB);
        // Auto-ack is on, so each delivery is acknowledged on arrival and only kept in mBobInbox.
        // The cancel callback does nothing.
        mBobChannel.basicConsume(mBobQueue, true, (tag, delivery) -> mBobInbox.add(new String(delivery.getBody(), "UTF-8")), tag -> { });
        // Alice's queue has both its consumers (own address and broadcast) once she is subscribed.
        idleUntil(() -> {
            // A throwaway channel on each poll. consumerCount on a queue that does not exist yet
            // raises and closes that channel, the catch turns this into false, and the next poll
            // opens a new channel.
            try (Channel channel = mBob.createChannel()) {
                // Alice's queue is named ALICE, "-", then the device ID. More than one consumer
                // means both of her subscriptions are attached.
                return channel.consumerCount(ALICE + "-" + MessageUtils.generateDeviceID()) > 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @After
    public void stopBob() throws Exception {
        // Closing the connection also closes Bob's channels and removes his exclusive queue.
        mBob.close();
    }

    @Test
    public void sentTextReachesRecipientAndShowsItsReceipt() throws Exception {
        ChatController chat = open(ChatController.class, chatIntent("7101"));
        // The nanoTime suffix makes the text unique, so the match cannot hit a message left over
        // from another run.
        String text = "Hello Bob " + System.nanoTime();
        send(chat, text);

        // Bob's copy is parsed back into a MessageItem so its id can be echoed in the receipt
        // below.
        MessageItem delivered = new MessageItem(bobReceives(data -> text.equals(new MessageItem(data).getMessageText())));
        // Position 1 of the chat list holds this bubble; its timestamp gains " - Sent" once the
        // send completes.
        idleUntil(() -> text(row(chat, CHAT, 1), R.id.timestampTextView).endsWith(" - Sent"));
        assertEquals(text, text(row(chat, CHAT, 1), R.id.messageTextView));

        // Bob's receipt for that message id, from BOB to ALICE, published on Alice's routing key
        // as the app's own messages are.
        mBobChannel.basicPublish("messages", ALICE, null, new IQItem(delivered.getMessageId(), BOB, ALICE, 0, 3).getData().getBytes());
        idleUntil(() -> text(row(chat, CHAT, 1), R.id.timestampTextView).endsWith(" - Received"));
        // Only the channels of Alice's two subscriptions stay open once her copies and IQs are published.
        Field channels = Class.forName("com.rabbitmq.client.impl.recovery.AutorecoveringConnection").getDeclaredField("channels");
        // Reads the private channel map of the Java client's recovering connection, so the test
        // can count the channels still open on the app's connection.
        channels.setAccessible(true);
        // The cast only holds if getConnection returns that recovering class; otherwise Field.get
        // throws. The map object is live, so each poll below sees its current size.
        Map<?, ?> open = (Map<?, ?>) channels.get(TalkApplication.getInstance().getMessagingService().getConnection());
        idleUntil(() -> open.size() == 2);
    }

    @Test
    public void receivedTextIsUnreadUntilItsChatOpens() throws Exception {
        // A message to ALICE with BOB as sender, built the same way the app builds its own.
        MessageItem hi = new MessageItem(ALICE, "Hi Alice");
        hi.setSender(BOB);
        hi.setEncryptMessage(true);
        // Published straight to Alice's routing key, so the app receives it as if Bob's client had
        // sent it.
        mBobChannel.basicPublish("messages", ALICE, null, hi.getData().getBytes());

        // Tab index 1 shows the conversation list that the next lines read.
        TabController tabs = open(TabController.class, new Intent().putExtra(TabController.kTagSelectTabIndex, 1));
        idleUntil(() -> text(row(tabs, R.id.message_controller_recycleview, 0), R.id.messageInfoTextView).endsWith("(1 unread)"));
        row(tabs, R.id.message_controller_recycleview, 0).performClick();
        // Clicking the row starts a chat; that started intent is opened as the ChatController.
        open(ChatController.class, shadowOf(tabs).getNextStartedActivity());

        // Opening the chat brings Bob's unread count back to zero.
        assertEquals(0, TalkApplication.getInstance().getMessagingService().fetchMessageUnreadCountForAddress(BOB));
        // The app then sends Bob an IQ of type 1, and its status must be Read.
        IQItem read = new IQItem(bobReceives(data -> IQItem.isIQ(data) && new IQItem(data).getType() == 1));
        assertEquals(MessageItem.kTagMessageStatusRead, read.getStatus());
    }

    @Test
    public void groupTextGoesToEachMemberAndListsMeFirst() throws Exception {
        // A second binding on Bob's queue, so the copy sent to the other group member also lands
        // in mBobInbox.
        mBobChannel.queueBind(mBobQueue, "messages", "5002@velvalin");
        FriendsService.getInstance().save(new FriendItem("Bob Stone", "7101", ""));
        FriendsService.getInstance().save(new FriendItem("Carol Reed", "5002", ""));
        NewMessageController picker = open(NewMessageController.class, new Intent());
        // Rows 1 and 2 are the two saved friends. Row 0 is not a contact; another test uses it to
        // start a scan.
        row(picker, PICKER, 1).performClick();
        row(picker, PICKER, 2).performClick();
        shadowOf(picker).clickMenuItem(R.id.new_message_menu_done);
        ChatController chat = open(ChatController.class, shadowOf(picker).getNextStartedActivity());
        String text = "Hello all " + System.nanoTime();
        send(chat, text);

        Set<String> topics = new HashSet<>();
        // One copy is expected per member, told apart by the "topic" field of the JSON body.
        // bobReceives drops anything else, so arrival order does not matter, and the set check
        // proves one copy went to each address.
        for (int i = 0; i < 2; i++) {
            topics.add(new JSONObject(bobReceives(data -> text.equals(new MessageItem(data).getMessageText()))).getString("topic"));
        }
        assertEquals(new HashSet<>(Arrays.asList(BOB, "5002@velvalin")), topics);

        // A group message from Bob: its receipt goes to Bob, not to the group's address.
        MessageItem hi = new MessageItem(ALICE + ":" + BOB + ":5002@velvalin", "Hi all");
        hi.setSender(BOB);
        hi.setEncryptMessage(true);
        mBobChannel.basicPublish("messages", ALICE, null, hi.getData().getBytes());
        // The receipt is matched by message id, so other IQs on Bob's queue are skipped.
        IQItem received = new IQItem(bobReceives(data -> IQItem.isIQ(data) && hi.getMessageId().equals(new IQItem(data).getMessageID())));
        assertEquals(MessageItem.kTagMessageStatusReceived, received.getStatus());

        shadowOf(chat).clickMenuItem(R.id.chat_menu_participants);
        ParticipantController participants = open(ParticipantController.class, shadowOf(chat).getNextStartedActivity());
        // The participant list shows "Me" at row 0, and the other member's number as the subtitle
        // at row 1.
        assertEquals("Me", text(row(participants, R.id.participant_controller_recycleview, 0), R.id.participant_cell_title));
        assertEquals("5002", text(row(participants, R.id.participant_controller_recycleview, 1), R.id.participant_cell_subtitle));
        // A group left with only Alice in it has no other names to show.
        assertEquals("", MessagingUtils.getDisplayNameForRecordGroup(new RecordItem(ALICE + ":" + ALICE)).getName());
    }

    @Test
    public void photoAndAudioAreSentAndShownWithTheirMedia() throws Exception {
        ChatController chat = open(ChatController.class, chatIntent("7101"));
        // A 16 by 16 JPEG written to the cache dir, to stand as the photo picked from the gallery.
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.chat_controller_photo).performClick();
        // The picker's result is handed back by hand with the file's URI, because Robolectric does
        // not deliver results between activities.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        bobReceives(data -> new MessageItem(data).getMediaType() == MessageItem.kTagMessageMediaTypePhoto);
        // Row 1 is the photo bubble; its image view turns visible once the media is bound.
        idleUntil(() -> shown(row(chat, CHAT, 1), R.id.sharedImageView));

        // The permission is granted first so that the audio button goes on to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first click starts a recording; the second click, after the file is written, stops
        // it and sends.
        chat.findViewById(R.id.chat_controller_audio).performClick();
        // What the microphone would have recorded.
        File recording = new File(chat.getExternalFilesDir(null), "Messaging/Recordings/tmp.mp3");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        chat.findViewById(R.id.chat_controller_audio).performClick();
        bobReceives(data -> new MessageItem(data).getMediaType() == MessageItem.kTagMessageMediaTypeAudio);
        // Row 2, since row 1 holds the photo sent above.
        idleUntil(() -> shown(row(chat, CHAT, 2), R.id.audioContainer));
    }

    @Test
    public void newMessageOpensTheChatOfAContactATypedNumberAndAScannedCode() throws Exception {
        loadDeviceContacts();

        NewMessageController picker = open(NewMessageController.class, new Intent());
        // Row 1 is a device contact; its chat address is the contact's number joined with "@" to
        // the SMS service tag.
        row(picker, PICKER, 1).performClick();
        shadowOf(picker).clickMenuItem(R.id.new_message_menu_done);
        assertEquals("15551230101@" + NewMessageController.kTagSMSService, startedChat(picker));

        picker = open(NewMessageController.class, new Intent());
        shadowOf(picker).clickMenuItem(R.id.new_message_menu_dialer);
        Intent dial = shadowOf(picker).getNextStartedActivity();
        NewMessageDialerController dialer = open(NewMessageDialerController.class, dial);
        // Keys 7, 1, 0 and 1 type "7101", and the call key ends the dialer with that number as its
        // result.
        for (int key : new int[]{R.id.screen_home_dialer_button_7, R.id.screen_home_dialer_button_1, R.id.screen_home_dialer_button_0,
                R.id.screen_home_dialer_button_1, R.id.screen_home_dialer_button_call}) {
            dialer.findViewById(key).performClick();
        }
        // The dialer's result code and intent are passed back to the picker by hand, and the typed
        // number opens a chat with BOB.
        shadowOf(picker).receiveResult(dial, shadowOf(dialer).getResultCode(), shadowOf(dialer).getResultIntent());
        assertEquals(BOB, startedChat(picker));

        picker = open(NewMessageController.class, new Intent());
        row(picker, PICKER, 0).performClick();
        // The scan screen's result is faked with a QR item for 7101 under the scanned-result key.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(ScanController.kTagScannedResult, new QRItem("Bob", "7101").getData()));
        assertEquals(BOB, startedChat(picker));
    }

    @Test
    public void pushNotifiesOnlyWhileItsChatIsNotOpen() throws Exception {
        // A push whose data names BOB as sender, as the push service would deliver it.
        RemoteMessage push = new RemoteMessage.Builder("x").addData("type", "alert").addData("msgFrom", BOB)
                .addData("message", "hi").build();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // The service is made directly and handed the push. The notification is looked up by id
        // 2323.
        new MyFirebaseMessagingService().onMessageReceived(push);
        assertNotNull(notifications.getNotification(2323));

        // Clearing the first notification means the null check below reflects only the second
        // push.
        manager.cancelAll();
        // setup leaves this chat with Bob resumed while the second push arrives.
        open(ChatController.class, chatIntent("7101"));
        new MyFirebaseMessagingService().onMessageReceived(push);
        assertNull(notifications.getNotification(2323));
    }

    private static Intent chatIntent(String address) {
        // Wraps a bare number in a RecordItem under the key ChatController reads its record from.
        return new Intent().putExtra(ChatController.kTagRecord_key, new RecordItem(address));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void send(ChatController chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_controller_message)).setText(text);
        chat.findViewById(R.id.chat_controller_send).performClick();
    }

    private static String startedChat(Activity activity) {
        // Takes the next started intent off the shadow's queue and returns the record address it
        // carries. If nothing was started, this throws instead of returning.
        return ((RecordItem) shadowOf(activity).getNextStartedActivity().getSerializableExtra(ChatController.kTagRecord_key)).getAddress();
    }

    /** The row at the adapter position of the list, or null while not laid out. */
    private static View row(Activity activity, int list, int position) {
        // findViewHolderForAdapterPosition returns null until the row is bound and laid out, and
        // callers poll through that null.
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static boolean shown(View row, int id) {
        // False for a row that is not there yet. A row without that view would throw here.
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        // An empty string for a row not laid out yet, so endsWith and equals checks simply fail
        // until it appears.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The first message on Bob's queue that matches, others' traffic skipped; fails after ten seconds. */
    private String bobReceives(Predicate<String> match) throws InterruptedException {
        // A deadline of ten seconds from now, shared by every poll in the loop.
        long end = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left. Once the deadline has passed, poll returns null
        // at once and the loop ends. Messages that do not match are dropped from the inbox.
        for (String data; (data = mBobInbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (match.test(data)) return data;
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("Bob received nothing that matched");
        return null;
    }
}
