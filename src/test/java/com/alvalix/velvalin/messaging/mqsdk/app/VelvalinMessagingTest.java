/*
 * Runs the messaging library under Robolectric against a fresh application and a test account.
 * Each test gets new singletons from setUp. The tests check address completion, message storage
 * and reading back, account removal, date handling across time zones, serialization, and the
 * release of media players and recorders.
 */
package com.alvalix.velvalin.messaging.mqsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.db.DatabaseHelper;
import com.alvalix.velvalin.messaging.mqsdk.db.MessageDAO;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnSoundServicePlayerListener;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnSoundServiceRecordingListener;
import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.service.SoundService;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VelvalinMessagingTest {

    @Before
    public void setUp() throws Exception {
        // the singletons outlive the previous test's application
        for (Class<?> c : new Class<?>[]{VelvalinMessaging.class, MessagingAccount.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        VelvalinMessaging.init(RuntimeEnvironment.getApplication());
        MessagingConfiguration.getInstance().setDebugMode(true);
        // Our service is "svc.example", so a bare name such as "bob" gets that domain.
        MessagingAccount.getInstance().setAccount("alice", "secret", "svc.example", "localhost", 0, false);
    }

    @Test
    public void savedMessageIsReadBackUnderItsFullAddress() {
        VelvalinMessaging messaging = VelvalinMessaging.getInstance();
        // The text is saved with an escaped ampersand; the assertions expect "&" on reading back,
        // the address completed and us as sender.
        messaging.saveMessage(new MessageItem("bob", "100% Tom &amp; Jerry"));

        List<MessageItem> saved = messaging.fetchMessagesForAddress("bob@svc.example");
        assertEquals(1, saved.size());
        assertEquals("100% Tom & Jerry", saved.get(0).getMessageText());
        assertEquals("alice@svc.example", saved.get(0).getSender());
    }

    @Test
    public void onlyBareUsernamesGetOurService() {
        assertEquals("bob@svc.example", MessageUtils.generateFullUsername("bob"));
        assertEquals("bob@other.example", MessageUtils.generateFullUsername("bob@other.example"));
        // A colon-joined group address is left unchanged.
        assertEquals("a@s:b@s", MessageUtils.generateFullUsername("a@s:b@s"));
        assertEquals("bob", MessageUtils.parseUsername("bob@svc.example"));
    }

    @Test
    public void removedAccountLeavesNoDetails() {
        MessagingAccount.getInstance().removeAccount();
        assertFalse(MessagingAccount.getInstance().hasAccount());
        // After removal, both the username and the password come back as empty strings, not null.
        assertEquals("", MessagingAccount.getInstance().getUsername());
        assertEquals("", MessagingAccount.getInstance().getPassword());
    }

    @Test
    public void storedMessagesAreListedGroupedAndCounted() {
        MessageDAO dao = new MessageDAO(new DatabaseHelper(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
        MessageItem undated = new MessageItem("bob", "hi", MessageItem.kTagMessageTypeIncoming);
        // Checks that a message with a null date can still be saved, listed, grouped and counted.
        undated.setDate(null);
        dao.save(undated);

        assertEquals("hi", dao.getAddress("bob@svc.example").get(0).getMessageText());
        assertEquals(1, dao.getFrequent().size());
        assertEquals("bob@svc.example", dao.getFrequentAddresses().get(0));
        // The incoming message counts as unread.
        assertEquals(1, dao.getUnreadMessageCount());
    }

    @Test
    public void messageDateKeepsItsInstantAcrossTimeZones() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            MessageItem sent = new MessageItem("bob", "hi");
            String data = sent.getData();
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Serialized in one zone and parsed in another. Only whole seconds are compared, so
            // milliseconds dropped by the data string do not fail the test.
            assertEquals(sent.getDate().getTime() / 1000, new MessageItem(data).getDate().getTime() / 1000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void iqSerializesAfterItsData() throws Exception {
        IQItem iq = new IQItem("m1", "alice@svc.example", "bob", 0, 3);
        // getData runs before serializing; the test passes if writeObject throws nothing.
        iq.getData();
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(iq);
    }

    @Test
    public void replacedPlayersAndFinishedRecordersAreReleased() throws Exception {
        SoundService sound = VelvalinMessaging.getInstance().getSoundService();
        List<MediaPlayer> players = new ArrayList<>();
        // One proxy serves as both listeners and records the player from onPlayerStarted, whose
        // second argument is the player.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnSoundServicePlayerListener.class, OnSoundServiceRecordingListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPlayerStarted")) players.add((MediaPlayer) args[1]);
                    return null;
                });
        // Registers a 1000 ms clip with no preparation delay, so the shadow player can open the
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tmp/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        sound.startPlayer("/tmp/a.mp3", (OnSoundServicePlayerListener) listener);
        sound.startPlayer("/tmp/a.mp3", (OnSoundServicePlayerListener) listener);
        // Starting a second player must release the first, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        sound.startRecording((OnSoundServiceRecordingListener) listener);
        Field recorder = SoundService.class.getDeclaredField("mMediaRecorder");
        recorder.setAccessible(true);
        // The recorder is read by reflection before stopRecording, so the test still holds it when
        // it is released.
        MediaRecorder recording = (MediaRecorder) recorder.get(sound);
        sound.stopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).getState());
    }
}
