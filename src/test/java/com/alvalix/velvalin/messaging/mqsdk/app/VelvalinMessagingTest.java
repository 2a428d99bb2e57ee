package com.alvalix.velvalin.messaging.mqsdk.app;

import static org.junit.Assert.assertEquals;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        MessagingAccount.getInstance().setAccount("alice", "secret", "svc.example", "localhost", 0, false);
    }

    @Test
    public void savedMessageIsReadBackUnderItsFullAddress() {
        VelvalinMessaging messaging = VelvalinMessaging.getInstance();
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
        assertEquals("a@s:b@s", MessageUtils.generateFullUsername("a@s:b@s"));
        assertEquals("bob", MessageUtils.parseUsername("bob@svc.example"));
    }
}
