/*
 * Abstract Robolectric base for the app's tests. Once per class it starts the local BackendServer
 * and EzBox and installs a default ProxySelector that lets only localhost and 127.x hosts connect
 * directly. Before each test both servers reset; after each test it logs out if an account exists,
 * then nulls each listed class's static fields of its own type. Subclasses use the helpers to sign
 * in with the seed's first user, publish a contacts provider and idle the main looper until a
 * condition holds.
 */
package org.velvaLin.smartphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ezbox.EzBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;

/**
 * Base of the app's tests: the backend stand-in runs (its seed reloaded for each test), nothing
 * leaves this machine, and the app's singletons are dropped after each test so the next one
 * starts on its own application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Names rather than class literals, each loaded with Class.forName after every test, so a name
     * that does not resolve fails every test's teardown with ClassNotFoundException.
     */
    private static final String[] SINGLETONS = {
            "org.velvaLin.smartphone.common.account.AccountDAO",
            "org.velvaLin.smartphone.common.service.FriendsService",
            "org.velvaLin.smartphone.common.service.NotifyService",
            "org.velvaLin.smartphone.common.service.PhoneService",
            "org.velvaLin.smartphone.common.service.ContactService",
            "org.velvaLin.smartphone.common.service.PushService",
            "org.velvaLin.smartphone.purchase.service.CreditService",
            "org.velvaLin.smartphone.emergency.service.EmergencyService",
            "org.velvaLin.smartphone.ezconfigure.service.EZConfigureService",
            "com.alvalix.velvalin.messaging.mqsdk.app.VelvalinMessaging",
            "com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount",
            "com.alvalix.velvalin.messaging.mqsdk.service.CalendarService",
            "com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration",
            "com.velvalin.ntvoipsdk.app.VoipSDK",
            "com.velvalin.ntvoipsdk.account.NtVoipAccount",
            "com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration",
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
        EzBox.start();
        // Set for the whole JVM and consulted by URL connections; it is not restored after the
        // class.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // String.valueOf turns a missing host into the text "null", so equals and
                // startsWith never see null.
                String host = String.valueOf(uri.getHost());
                // Loopback hosts, where the local servers listen, bypass any proxy.
                if (host.equals("localhost") || host.startsWith("127.")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // Anything bound elsewhere goes to a closed loopback port and fails there.
                return Collections.singletonList(new Proxy(uri.getScheme().startsWith("http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
                        new InetSocketAddress("127.0.0.1", 9)));
            }

            // Left empty: no retry or bookkeeping follows a failed proxy connection.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Before
    public void resetBackend() throws Exception {
        // Reloaded before every test so server-side changes from one test, such as a changed
        // password, don't reach the next.
        BackendServer.reset();
        EzBox.reset();
    }

    @After
    public void dropSingletons() throws Exception {
        // Runs before the singletons are nulled, since the logout goes through TalkApplication and
        // AccountDAO instances.
        if (TalkApplication.getInstance() != null && AccountDAO.getInstance().hasAccount()) {
            TalkApplication.getInstance().logoutCommunication();
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // Only static fields typed exactly as their declaring class are cleared, which
                // catches instance holders whatever their names and leaves constants of other
                // types alone.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The phone's address book: Bob with a phone, Carol with a phone and an e-mail. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI other than Data.CONTENT_URI gets an empty cursor with just an _ID column, so
            // other lookups see no rows.
            if (!uri.equals(Data.CONTENT_URI)) {
                return new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            }
            // For phone rows DATA1 is the number and DATA2 the type (2 is Phone.TYPE_MOBILE); for
            // the e-mail row DATA1 is the address and 1 is Email.TYPE_HOME.
            MatrixCursor cursor = new MatrixCursor(new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME,
                    Data.PHOTO_URI, Data.DATA1, Data.DATA2, Phone.NORMALIZED_NUMBER});
            cursor.addRow(new Object[]{1, Phone.CONTENT_ITEM_TYPE, "Bob Stone", null, "(555) 123-0101", "2", "+15551230101"});
            cursor.addRow(new Object[]{2, Phone.CONTENT_ITEM_TYPE, "Carol Diaz", null, "(555) 987-0000", "2", "+15559870000"});
            // Contact 2 spans two rows sharing CONTACT_ID, so a reader has to merge phone and
            // e-mail into one contact.
            cursor.addRow(new Object[]{2, Email.CONTENT_ITEM_TYPE, "Carol Diaz", null, "carol@example.com", "1", null});
            return cursor;
        }

        /**
         * Returning true marks the provider as created; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Lets the app read DeviceContacts and waits until ContactService has loaded them. */
    protected static void loadDeviceContacts() throws InterruptedException {
        // Permission is granted before the load starts, and the provider is registered under
        // ContactsContract.AUTHORITY so contacts queries reach DeviceContacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ContactService.getInstance().loadContacts();
        // The load completes later, so isLoaded is polled.
        idleUntil(() -> ContactService.getInstance().isLoaded());
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idle plus a 20 ms sleep make the ten-second limit, and the sleep gives
        // other threads time to post work for the next idle.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted in the final round before the check, which fails with
        // "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Signs in as the seed's Alice on her linked device 101, as the sign-in flow stores it. */
    protected static void signInAsAlice() {
        // Fields go straight into AccountDAO, and loginCommunication is called only after all are
        // set.
        AccountDAO account = AccountDAO.getInstance();
        account.setUserId("1001");
        account.setName("Alice Walker");
        account.setEMail("alice@example.com");
        account.setPassword("alice2024");
        account.setDeviceId("101");
        account.setAlias("Mobile1");
        account.setDeviceGroup(2);
        account.setSipUsername("7001");
        account.setSipPassword("sipA7001x");
        // A localhost SIP server passes the proxy selector without a proxy.
        account.setSipServer("localhost");
        account.setDid("15551230001");
        // Name, three-letter code and dialling prefix; LaunchTest expects this country checked in
        // the picker.
        account.setCountry("United States", "USA", "1");
        account.setGeneralHasAccount(true);
        TalkApplication.getInstance().loginCommunication();
    }
}
