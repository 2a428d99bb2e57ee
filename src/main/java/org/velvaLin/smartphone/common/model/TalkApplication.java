/*
 * Runs once per process as the Application. onCreate stores the singleton, configures the VoIP and
 * messaging SDKs with one shared service notification, registers this object as their listener,
 * and signs in when an account is stored. loginCommunication and logoutCommunication bracket a
 * session. SDK callbacks then update mSipRegistered and re-emit events as broadcasts with string
 * actions and extras, which screens receive instead of listening to the SDKs. It also places
 * calls, drives the repeating emergency beep, requests Tapjoy placements, and handles QR friend
 * additions and emergency contact changes that arrive as IQs.
 */
package org.velvaLin.smartphone.common.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.app.VelvalinMessaging;
import com.alvalix.velvalin.messaging.mqsdk.delegate.ConnectionDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingPushDelegate;
import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.facebook.FacebookSdk;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.velvalin.ntvoipsdk.account.NtVoipAccount;
import com.velvalin.ntvoipsdk.app.NtConstants;
import com.velvalin.ntvoipsdk.app.VoipSDK;
import com.velvalin.ntvoipsdk.model.NtBLFItem;
import com.velvalin.ntvoipsdk.util.delegate.NtVoipEventDelegate;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.service.FriendsServiceDelegate;
import org.velvaLin.smartphone.common.service.NotifyService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.voip.controller.CallController;

/**
 * The application: sets up the VoIP and messaging SDKs, signs them in with the stored account,
 * and turns their events into the broadcasts the controllers listen for.
 */
public class TalkApplication extends Application implements NtVoipEventDelegate, ConnectionDelegate,
        MessagingDelegate, MessagingPushDelegate, TJPlacementListener {

    /**
     * Set as the first step of onCreate, before any SDK is touched, so code run during setup can
     * reach getInstance; it is null until the Application is created.
     */
    private static TalkApplication sInstance;

    /**
     * One shared helper for the whole app, handed out by getAlertItem.
     */
    private final AlertItem mAlertItem = new AlertItem();

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String mMessageCurrentAddress;

    /**
     * True after onRegisterSuccess, false after onRegisterFailure or logoutCommunication; it
     * starts false.
     */
    private boolean mSipRegistered;

    /**
     * Non-null only while an emergency call's beep repeats; stopEmergencyBeepTask cancels it and
     * sets it back to null.
     */
    private Timer mEmergencyBeepTimer;

    /**
     * Created and acquired on the first loginCommunication, kept across later logins, and dropped
     * only by releaseWifiLock.
     */
    private WifiManager.WifiLock mWifiLock;

    public static TalkApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the instance is available from the very start.
        sInstance = this;
        super.onCreate();

        // NotifyService makes the notification channel that the SDK services' notification uses.
        NotifyService.getInstance();
        // One builder is passed to both SDKs, so their services post with the same channel, icon
        // and title.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NotifyService.kTagChannelId)
                .setSmallIcon(R.drawable.chat_bubble)
                .setContentTitle(getString(R.string.app_name));

        VoipSDK.init(this);
        VoipSDK.setOnVoipEventListener(this);
        VoipSDK.setResId(R.drawable.chat_bubble);
        VoipSDK.setUserAgent(getString(R.string.app_name));
        VoipSDK.setServiceNotification(notification);

        VelvalinMessaging.init(this);
        VelvalinMessaging.setMediaSaveFileName(getString(R.string.app_name));
        VelvalinMessaging.setConnectionDelegate(this);
        VelvalinMessaging.addMessagingDelegate(this);
        VelvalinMessaging.setMessagingPushDelegate(this);
        VelvalinMessaging.setResId(R.drawable.chat_bubble);
        VelvalinMessaging.setServiceNotification(notification);

        ContactService.getInstance().initialize();
        FacebookSdk.sdkInitialize(this);

        // With no stored account nothing connects here; the session starts only when
        // loginCommunication is called later.
        if (AccountDAO.getInstance().hasAccount()) {
            loginCommunication();
        }
    }

    public VoipSDK getVoipService() {
        return VoipSDK.getInstance();
    }

    public VelvalinMessaging getMessagingService() {
        return VelvalinMessaging.getInstance();
    }

    public AlertItem getAlertItem() {
        return mAlertItem;
    }

    public NotifyService getNotificationService() {
        return NotifyService.getInstance();
    }

    public String getMessageCurrentAddress() {
        return mMessageCurrentAddress;
    }

    public void setMessageCurrentAddress(String address) {
        mMessageCurrentAddress = address;
    }

    public boolean isSipRegistered() {
        return mSipRegistered;
    }

    /**
     * Puts the stored account's SIP credentials into both SDKs, then registers and connects.
     */
    public void loginCommunication() {
        AccountDAO account = AccountDAO.getInstance();

        // The SIP server is passed as both server arguments of the VoIP account and as the
        // messaging host; messaging user names take MESSAGING_SERVICE_NAME as their service part.
        NtVoipAccount.getInstance().setAccount(account.getSipUsername(), account.getSipPassword(),
                account.getSipServer(), account.getSipServer());
        MessagingAccount.getInstance().setAccount(account.getSipUsername(), account.getSipPassword(),
                Settings.MESSAGING_SERVICE_NAME, account.getSipServer(), 0, false);

        // The null check keeps repeated logins from acquiring a second lock; the lock stays held
        // after logoutCommunication until releaseWifiLock runs.
        if (mWifiLock == null) {
            mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "velvalin:sip");
            mWifiLock.acquire();
        }

        // Register and connect run last, after both accounts hold the credentials they use.
        getVoipService().register();
        getMessagingService().connect();
    }

    /**
     * Undoes loginCommunication except for the Wi-Fi lock, and clears mSipRegistered at once
     * instead of waiting for an SDK callback.
     */
    public void logoutCommunication() {
        getVoipService().unRegister();
        NtVoipAccount.getInstance().removeAccount();
        getMessagingService().disconnect();
        MessagingAccount.getInstance().removeAccount();
        mSipRegistered = false;
    }

    /**
     * Can be called repeatedly: it releases only a held lock and always nulls the field, so the
     * next login creates a fresh lock.
     */
    public void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        mWifiLock = null;
    }

    /**
     * An ordinary call, which stores false as the emergency flag in AccountDAO.
     */
    public void makeCall(Activity activity, String number) {
        makeCall(activity, number, false);
    }

    /**
     * Places the call and opens the call screen; an emergency call beeps until it ends.
     */
    public void makeCall(Activity activity, String number, boolean emergency) {
        // The flag is stored before dialing and stays as set even if the call fails to start.
        AccountDAO.getInstance().setEmergencyCall(emergency);

        // On failure the failure is only logged; no beep starts and the call screen does not open.
        if (!getVoipService().makeCall(number, false)) {
            Logger.log("Unable to place the call to %s", number);
            return;
        }

        if (emergency) {
            // Starts a fresh Timer: the beep plays at once and then every 3000 ms until
            // stopEmergencyBeepTask cancels it.
            mEmergencyBeepTimer = new Timer();
            mEmergencyBeepTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EmergencyService.getInstance().playBeepSound();
                }
            }, 0, 3000);
        }

        // Started from the caller's activity, so the call screen opens on top of it.
        activity.startActivity(new Intent(activity, CallController.class));
    }

    /**
     * Does nothing when no beep is running.
     */
    public void stopEmergencyBeepTask() {
        if (mEmergencyBeepTimer != null) {
            mEmergencyBeepTimer.cancel();
            mEmergencyBeepTimer = null;
        }
    }

    /**
     * Stops the local ring tone first, then rejects the session returned by getCurrentSession,
     * using the SDK's reject code.
     */
    public void rejectIncomingCall() {
        getVoipService().getSoundService().stopRingTone();
        getVoipService().getSDK().rejectCall(getVoipService().getCurrentSession().getId(), NtConstants.NT_CALL_REJECT_CODE);
    }

    /**
     * Every broadcast from this class goes through here as an intent built from the action string,
     * with the given extras put into it.
     */
    public void broadcast(Bundle extras, String action) {
        sendBroadcast(new Intent(action).putExtras(extras));
    }

    /**
     * Carries no extras; receivers learn only that a friend was added.
     */
    public void broadcastNewFriendAdded() {
        broadcast(new Bundle(), "kTagBroadcastAction_qrcodefriendadd");
    }

    /**
     * Both placements report back to this object through onRequestSuccess, because it is their
     * TJPlacementListener.
     */
    public void tapJoyEarnOfferWall() {
        Tapjoy.getPlacement("offerwall", this).requestContent();
    }

    public void tapJoyEarnDirectVideo() {
        Tapjoy.getPlacement("video", this).requestContent();
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        // The same two actions are sent for the offer wall and for video, so receivers cannot tell
        // which placement answered.
        broadcast(new Bundle(), placement.isContentAvailable()
                ? "kTagBroadcastAction_tapjoycontentready" : "kTagBroadcastAction_tapjoycontentnoavailable");
    }

    /**
     * Every call-state callback below goes through here; earlyMedia can be true only when
     * onVoipInviteSessionProgress reports early media.
     */
    private void broadcastCallStatus(CallController.CALL_STATUS status, boolean earlyMedia) {
        Bundle extras = new Bundle();
        extras.putSerializable("kTagBroadcastExtra_voipcallstatus", status);
        extras.putBoolean("kTagBroadcastExtra_voipearlymedia", earlyMedia);
        broadcast(extras, "kTagBroadcastAction_voipcallstatuschange");
    }

    //region NtVoipEventDelegate

    @Override
    public void onRegisterSuccess(String statusText, int statusCode) {
        // The flag is set before the broadcast, so a receiver that calls isSipRegistered sees the
        // new state.
        mSipRegistered = true;
        Bundle extras = new Bundle();
        extras.putBoolean("kTagBroadcastExtra_voipregistrationstatus", true);
        broadcast(extras, "kTagBroadcastAction_voipregistrationstatuschange");
    }

    @Override
    public void onRegisterFailure(String statusText, int statusCode) {
        mSipRegistered = false;
        Bundle extras = new Bundle();
        extras.putBoolean("kTagBroadcastExtra_voipregistrationstatus", false);
        broadcast(extras, "kTagBroadcastAction_voipregistrationstatuschange");
    }

    @Override
    public void onVoipInviteIncoming(long cid, String callerName, String callerNumber, String callerUri, String destinationName, String destinationNumber, String destinationUri, boolean isVideoCall, boolean onHold, String headers) {
        // The extras are empty; none of the caller data given to this callback is forwarded.
        broadcast(new Bundle(), "kTagBroadcastAction_voipincomingcall");
    }

    @Override
    public boolean onVoipInvitePlayRingtone() {
        return true;
    }

    @Override
    public boolean onVoipInviteVibrate() {
        return true;
    }

    @Override
    public void onVoipInviteFailure(long cid, String reason, int error) {
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_FAILURE, false);
    }

    @Override
    public void onVoipInviteRinging(long cid, String reason, int error) {
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_RINGING, false);
    }

    @Override
    public void onVoipInviteAnswered(long cid, String callerName, String callerNumber, String callerUri, String destinationName, String destinationNumber, String destinationUri, boolean isVideoCall, boolean onHold) {
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_ANSWERED, false);
    }

    @Override
    public void onVoipInviteClosed(long cid) {
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_CLOSED, false);
    }

    /**
     * Video frames, transfer events and BLF updates are ignored.
     */
    @Override
    public void onVoipVideoRawCallback(long cid, int width, int height, int orientation, byte[] data, int dataLength) {
    }

    @Override
    public void onVoipInviteConnected(long cid) {
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_CONNECTED, false);
    }

    @Override
    public void onVoipTransferRinging(long cid) {
    }

    @Override
    public void onVoipTransferTrying(long cid) {
    }

    @Override
    public void onVoipACTVTransferFailure(long cid, String reason, int error) {
    }

    @Override
    public void onVoipACTVTransferSuccess(long cid) {
    }

    @Override
    public void onVoipInviteSessionProgress(long cid, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo) {
        // The only call-state callback that forwards a real early-media flag.
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_SESSIONPROGRESS, existsEarlyMedia);
    }

    @Override
    public void onVoipBLFUpdate(NtBLFItem blfItem) {
    }

    @Override
    public void onVoipInviteTrying(long cid) {
        broadcastCallStatus(CallController.CALL_STATUS.STATUS_INVITE_TRYING, false);
    }

    //endregion

    //region Messaging delegates

    @Override
    public void onConnectionInitialized() {
        // Connection events are only logged, and the recovery events below are ignored.
        Logger.log("Messaging connected");
    }

    @Override
    public void onConnectionDisconnectedWithError(String message) {
        Logger.log("Messaging disconnected: %s", message);
    }

    @Override
    public void onConnectionFailedToConnectWithError(String message) {
        Logger.log("Messaging failed to connect: %s", message);
    }

    @Override
    public void onConnectionWillStartRecovery() {
    }

    @Override
    public void onConnectionRecovered() {
    }

    @Override
    public void onConnectionStartingRecovery() {
    }

    /**
     * Sent, received and failed message events are ignored here.
     */
    @Override
    public void onMessageSent(MessageItem message) {
    }

    @Override
    public void onMessageReceived(MessageItem message) {
    }

    @Override
    public void onMessageSentFailed(MessageItem message, String error) {
    }

    @Override
    public void onIQReceived(IQItem iq) {
        if (iq.getType() == IQItem.kTagIQType_addtoqrlist) {
            // Someone added us by QR code and sent their card: they are added on the server, the
            // local list is synced and the friends list is told to reload. No card is sent back,
            // the sender already has ours.
            try {
                // A card that cannot be read throws here; the catch below logs it and no friend is
                // added.
                QRItem card = new QRItem(iq.getExtras());
                FriendItem friend = new FriendItem(card.getName(), card.getAccount(), card.getNumber());
                // Installs a delegate on the shared FriendsService before add, so the add result
                // arrives here: add success leads to requestAll, and requestAll success leads to
                // the broadcast.
                FriendsService.getInstance().setDelegate(new FriendsServiceDelegate() {
                    @Override
                    public void onFriendsServiceRequestDidStart() {
                    }

                    @Override
                    public void onFriendsServiceRequestDidFinished() {
                    }

                    @Override
                    public void onFriendsServiceRequestFailed(String msg, boolean recoverable) {
                        // Failures are only logged, and the recoverable flag is not checked.
                        Logger.log("Unable to add the friend who scanned us: %s", msg);
                    }

                    @Override
                    public void onFriendsServiceRequestAddSuccess() {
                        FriendsService.getInstance().requestAll();
                    }

                    @Override
                    public void onFriendsServiceRequestAllSuccess(List<FriendItem> list) {
                        broadcastNewFriendAdded();
                    }
                });
                FriendsService.getInstance().add(friend);
            } catch (Exception e) {
                Logger.log("Unable to read the friend card: %s", e.getMessage());
            }
        } else if (iq.getType() == EmergencyService.kTagIQRequestAdd || iq.getType() == EmergencyService.kTagIQRequestRemove) {
            // Someone added or removed us as an emergency contact: the callee list is fetched
            // again, and its broadcast updates the emergency buttons of the friends list.
            EmergencyService.getInstance().fetchEmergencyCallees();
        }
    }

    /**
     * Voicemail and logout pushes are ignored.
     */
    @Override
    public void onMessagePushVoicemail(String message) {
    }

    @Override
    public void onMessagePushLogout(String username, String password, String service, String domain, String port, String tls) {
    }

    //endregion
}
