/*
 * Keeps the server's record of this device's Firebase push token in step through one shared
 * instance. registerToken asks Firebase for a token and sendToken posts it with the device id;
 * only after a 200 or 201 answer is the token saved to preferences, which is what
 * isTokenRegistered reads. unregisterToken clears the saved token first and then sends a DELETE
 * carrying it. Both requests report to the same WSRestDelegate callback and are told apart by
 * their tag.
 */
package org.velvaLin.smartphone.common.service;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;

import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.PushNotificationData;

/**
 * Registers this device's Firebase token with the server so pushes reach it, and unregisters it on
 * sign out. The token the server accepted is kept in the preferences.
 */
public class PushService extends BaseService implements WSRestDelegate {

    private static PushService sInstance;
    private static final String kTagPayload_register = "kTagPayload_register";
    private static final String kTagPayload_unregister = "kTagPayload_unregister";
    /**
     * Preference key for the token the server accepted; an empty value means none is registered.
     */
    private static final String kTagPushService_token = "kTagPushService_token";

    private PreferenceService mPreference;
    private WSRest mRestClient;
    private PushServiceDelegate mDelegate;
    /**
     * Held between sendToken and the register answer, because that answer carries only status and
     * tag; it is saved only on success.
     */
    private String mPendingToken;

    private PushService() {
        super(TalkApplication.getInstance());
        mPreference = new PreferenceService(mContext);
    }

    public static PushService getInstance() {
        if (sInstance == null) sInstance = new PushService();
        return sInstance;
    }

    public void setDelegate(PushServiceDelegate delegate) {
        mDelegate = delegate;
    }

    public boolean isTokenRegistered() {
        // The empty default makes a missing key count as unregistered.
        return !StrUtils.isNullOrEmpty(mPreference.getString(kTagPushService_token, ""));
    }

    /**
     * Fetches the Firebase token and sends it to the server. Without Firebase (not set up, or no
     * token) the failure goes to the delegate.
     */
    public void registerToken() {
        try {
            // FirebaseMessaging.getInstance throws when Firebase is not set up, which the catch
            // turns into a failure; the listener runs later with the task's result.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed task and an empty token both end in fail, so the delegate gets
                    // failed and finished without any started callback.
                    if (task.isSuccessful() && !StrUtils.isNullOrEmpty(task.getResult())) {
                        sendToken(task.getResult());
                    } else {
                        fail("Unable to get a push notification token");
                    }
                }
            });
        } catch (Exception e) {
            Logger.log("Push notifications are not available: %s", e.getMessage());
            fail("Push notifications are not available on this device");
        }
    }

    /**
     * Asks the server to forget the registered token. The token is forgotten here at once, since
     * the account is being removed, whatever the server answers.
     */
    public void unregisterToken() {
        String token = mPreference.getString(kTagPushService_token, "");
        // With nothing saved there is nothing to unregister: no request is sent and no callback
        // runs.
        if (StrUtils.isNullOrEmpty(token)) {
            return;
        }
        // Cleared before the request is sent, so isTokenRegistered returns false at once and stays
        // false whatever the server answers.
        mPreference.putString(kTagPushService_token, "");

        PushNotificationData data = new PushNotificationData();
        data.setToken(token);
        data.setDeviceId(AccountDAO.getInstance().getDeviceId());

        mRestClient = new WSRest();
        // The token and device id travel in the DELETE body to tell the server which registration
        // to remove.
        mRestClient
                .withURL(Settings.API_PUSH_UNREGISTER)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withDeleteBody(data.json())
                .withRequestType(WSRest.WSType.kWsRestTypeDELETE)
                .execute(kTagPayload_unregister);
    }

    private void sendToken(String token) {
        // Overwritten by each call; the register answer saves whatever this holds at the time it
        // arrives.
        mPendingToken = token;

        PushNotificationData data = new PushNotificationData();
        data.setToken(token);
        data.setDeviceId(AccountDAO.getInstance().getDeviceId());

        mRestClient = new WSRest();
        mRestClient
                .withURL(Settings.API_PUSH_REGISTER)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withBody(data.json())
                .withRequestType(WSRest.WSType.kWsRestTypePOST)
                .execute(kTagPayload_register);
    }

    /**
     * Shared by the Firebase failures and the server register failure; with no delegate set, it
     * does nothing.
     */
    private void fail(String reason) {
        if (mDelegate != null) {
            mDelegate.onPushServiceRequestFailed(reason);
            mDelegate.onPushServiceRequestFinished();
        }
    }

    @Override
    public void WSRESTRequestDidStart(String tag) {
        if (mDelegate != null) mDelegate.onPushServiceRequestStarted();
    }

    @Override
    public void WSRESTRequestDidFinish(int status, Object body, String tag) {
        // Both 200 and 201 count as success; any other status counts as failure.
        boolean success = status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED;

        if (kTagPayload_register.equalsIgnoreCase(tag)) {
            if (!success) {
                fail("Unable to register for push notifications");
                return;
            }
            // Example: if the server answers 500, fail runs and returns before this line, so any
            // earlier saved value stays as it was.
            mPreference.putString(kTagPushService_token, mPendingToken);
            if (mDelegate != null) mDelegate.onPushServiceSuccessfullyRegistered();
        } else if (kTagPayload_unregister.equalsIgnoreCase(tag)) {
            // Unregistering runs while signing out, so a failure is only logged, not shown.
            if (success) {
                if (mDelegate != null) mDelegate.onPushServiceSuccessfullyUnRegistered();
            } else {
                // The delegate gets no failed callback here, only the finished callback below.
                Logger.log("Unable to unregister the push token, status %d", status);
            }
        }
        // Reached after a register success, after any unregister answer and for an unknown tag;
        // the register failure path returned earlier, after fail had already sent finished.
        if (mDelegate != null) mDelegate.onPushServiceRequestFinished();
    }
}
