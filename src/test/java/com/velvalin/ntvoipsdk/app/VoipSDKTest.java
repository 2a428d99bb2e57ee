/*
 * Robolectric tests that run VoipSDK through registration, calls, a network change and disabling,
 * using the SIP library's simulated far end. setUp clears the static sInstance fields of VoipSDK
 * and NtVoipAccount and initialises the SDK on the current application. It installs a
 * dynamic-proxy listener that appends callbacks to mEvents, sets an account and registers. It then
 * drains the main looper, so each test starts with one onRegisterSuccess recorded. Tests compare
 * the ordered event list or inspect reconnection state, history and the stored password. The last
 * test checks AES256Crypt on its own.
 */
package com.velvalin.ntvoipsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.portsip.PortSipSdk;
import com.velvalin.ntvoipsdk.account.NtVoipAccount;
import com.velvalin.ntvoipsdk.db.AccountDAO;
import com.velvalin.ntvoipsdk.db.DbHelper;
import com.velvalin.ntvoipsdk.security.AES256Cipher;
import com.velvalin.ntvoipsdk.security.AES256Crypt;
import com.velvalin.ntvoipsdk.util.delegate.NtVoipEventDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VoipSDKTest {

    /**
     * Wrapped with Collections.synchronizedList so appends from the proxy and reads by the polling
     * test loop go through one lock.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private Application mApp;
    private VoipSDK mSdk;

    @Before
    public void setUp() throws Exception {
        // the singletons outlive the previous test's application
        for (Class<?> c : new Class<?>[]{VoipSDK.class, NtVoipAccount.class}) {
            // Cleared by reflection, and setAccessible lets the write through even if the field is
            // private, so getInstance builds fresh objects on this test's application.
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        mApp = RuntimeEnvironment.getApplication();
        VoipSDK.init(mApp);
        // records each event by name, with the number for an incoming call; asks for ringtone and
        // vibration
        VoipSDK.setOnVoipEventListener((NtVoipEventDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NtVoipEventDelegate.class}, (proxy, method, args) -> {
                    // Callbacks that return boolean are answered true and are not recorded, so
                    // mEvents holds only the other notifications.
                    if (method.getReturnType() == boolean.class) {
                        return true;
                    }
                    // For onVoipInviteIncoming the third argument carries the caller's number, so
                    // a call from 300 is stored as "incoming 300".
                    mEvents.add(method.getName().equals("onVoipInviteIncoming") ? "incoming " + args[2] : method.getName());
                    return null;
                }));
        // The account must be set before register(), and idling afterwards delivers the
        // registration callback into mEvents.
        assertTrue(NtVoipAccount.getInstance().setAccount("alice", "secret", "pbx.example", "pbx.example"));
        mSdk = VoipSDK.getInstance();
        assertTrue(mSdk.register());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placesCallThatFarEndAnswersAndHangsUp() {
        // Dialling 200 and idling yields trying, ringing, answered and connected, then
        // remoteHangUp ends the session from the far end by its id, giving onVoipInviteClosed.
        assertTrue(mSdk.makeCall("200", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PortSipSdk.remoteHangUp(mSdk.getCurrentSession().getId()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onRegisterSuccess", "onVoipInviteTrying", "onVoipInviteRinging",
                "onVoipInviteAnswered", "onVoipInviteConnected", "onVoipInviteClosed"), mEvents);
        // The finished call must leave exactly one history row for address 200 (limit 10, newest
        // first).
        assertEquals(1, mSdk.getHistoryService().fetchHistoryByAddress("200", 10, "DESC").size());
        // the password is kept encrypted
        assertNotEquals("secret", new AccountDAO(new DbHelper(mApp), mApp).getAccount().getPassword());
    }

    @Test
    public void incomingCallShowsTheCallerNumber() {
        // Simulates an incoming invite from 300 without video; the test never answers it, so only
        // the incoming event follows registration.
        PortSipSdk.remoteCall("300", false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onRegisterSuccess", "incoming 300"), mEvents);
    }

    @Test
    public void networkChangeRefreshesRegistration() throws Exception {
        // The connectivity broadcast must make the SDK register again; the loop idles and sleeps
        // 20 ms up to 50 times (about one second) until a second event arrives, since
        // re-registration does not finish within the broadcast.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 50 && mEvents.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(Arrays.asList("onRegisterSuccess", "onRegisterSuccess"), mEvents);
    }

    @Test
    public void disablingReleasesTheWakeLockAndEndsReconnection() throws Exception {
        // setUp leaves the wake lock held, and enable(false) must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mSdk.enable(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Re-enabling and idling restores the SDK before a registration failure is fed in by hand.
        mSdk.enable(true);
        shadowOf(Looper.getMainLooper()).idle();
        // the registration drops, so reconnection runs until the SDK stops
        mSdk.onRegisterFailure("Request Timeout", 408, "");
        // The reconnection timer is read by reflection, because stop() must leave it null for
        // reconnection to count as ended.
        Field timer = VoipSDK.class.getDeclaredField("mReconnectionTimer");
        timer.setAccessible(true);
        mSdk.stop();
        assertNull(timer.get(mSdk));
    }

    @Test
    public void eachEncryptionDiffersAndZeroIvValuesStillDecrypt() throws Exception {
        // encrypt must vary per call (a fresh IV), so two encryptions of the same text under one
        // key differ, yet each decrypts back.
        AES256Crypt crypt = new AES256Crypt();
        String key = "0123456789abcdef0123456789abcdef";
        String once = crypt.encrypt("secret", key);
        assertNotEquals(once, crypt.encrypt("secret", key));
        assertEquals("secret", crypt.decrypt(once, key));
        // a value stored while the IV was all zeros
        String stored = Base64.encodeToString(AES256Cipher.encrypt(new byte[16], key.getBytes(), "secret".getBytes()), Base64.NO_WRAP);
        // decrypt must also accept a value built directly with AES256Cipher and encoded with
        // Base64.NO_WRAP.
        assertEquals("secret", crypt.decrypt(stored, key));
    }
}
