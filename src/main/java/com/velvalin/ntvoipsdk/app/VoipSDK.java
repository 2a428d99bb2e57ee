/*
 * Wraps a PortSip SIP stack in a process-wide singleton that registers a user, places and receives
 * calls and forwards stack events to the app's delegate. The static setters only store values in
 * VoipGlobalConfiguration. getInstance builds the one instance through start(), which creates the
 * helper services and the stack, may start a keep-alive service and listens for network changes.
 * register and unRegister drive SIP registration, and the OnPortSIPEvent callbacks update the
 * current session, sounds, history, wake lock and reconnection timer before calling the delegate.
 * init must run before getInstance, keep-alive and user agent must be set before the first
 * getInstance, and push token and app id must be set before register.
 */
package com.velvalin.ntvoipsdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velvalin.ntvoipsdk.account.NtVoipAccount;
import com.velvalin.ntvoipsdk.factory.VoipFactory;
import com.velvalin.ntvoipsdk.model.NtBLFItem;
import com.velvalin.ntvoipsdk.model.NtSessionItem;
import com.velvalin.ntvoipsdk.model.NtSipUriItem;
import com.velvalin.ntvoipsdk.model.NtVoipContactItem;
import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;
import com.velvalin.ntvoipsdk.nativeservice.NtVoipService;
import com.velvalin.ntvoipsdk.service.NtContactService;
import com.velvalin.ntvoipsdk.service.NtHistoryService;
import com.velvalin.ntvoipsdk.service.NtNetworkService;
import com.velvalin.ntvoipsdk.service.NtSoundService;
import com.velvalin.ntvoipsdk.util.Logger;
import com.velvalin.ntvoipsdk.util.StrUtils;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;
import com.velvalin.ntvoipsdk.util.delegate.NtVoipEventDelegate;
import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The stack calls back into this object because start() registers it with setOnPortSIPEvent, so
 * every event handled below arrives here first.
 */
public class VoipSDK implements OnPortSIPEvent {

    private PortSipSdk mSDK;
    private boolean mIsEnabled; // whether the app has enabled the sdk
    /**
     * Guards initSip so the call manager is created and configured once; unRegister clears it
     * after deleting the call manager, so the next register builds a new one.
     */
    private boolean mSipInitialized;
    /**
     * Set on a successful registration and cleared on the first failure after it; the reconnection
     * loop starts only on that online-to-offline change.
     */
    private boolean mSipOnline;
    /**
     * The latest call, replaced by each outgoing call and each incoming call that is not rejected;
     * nothing here resets it when a call closes, so it keeps the last call until the next one.
     */
    private NtSessionItem mSession;
    private Intent mSDKServiceIntent;
    /**
     * Created on first use and not reference counted, so one release undoes any number of
     * acquires.
     */
    private PowerManager.WakeLock mCpuLock;
    private NtHistoryService mHistoryService;
    private NtContactService mContactService;
    private NtSoundService mSoundService;
    private NtNetworkService mNetwork;
    /**
     * Non-null together with mReconnectionTask only while the 30-second retry loop is scheduled;
     * both are cleared together on success or unRegister.
     */
    private Timer mReconnectionTimer;
    private ReconnectionTask mReconnectionTask;

    // the singleton instance of this class
    private static VoipSDK sInstance;

    /**
     * Must run before getInstance, which returns null while no context is stored; it also forces
     * debuggable to false each time it is called.
     */
    public static void init(Context context) {
        VoipGlobalConfiguration.getInstance().setContext(context);
        VoipGlobalConfiguration.getInstance().setDebuggable(false);
    }

    public static void setOnVoipEventListener(NtVoipEventDelegate delegate) {
        VoipGlobalConfiguration.getInstance().setVoipEventDelegate(delegate);
    }


    public static void setClientId(int clientId) { VoipGlobalConfiguration.getInstance().setClientId(clientId); }

    public static void setResId(int resId) {
        VoipGlobalConfiguration.getInstance().setResId(resId);
    }

    /**
     * Read only inside start(), so it has to be set before the first getInstance to start or skip
     * the background service.
     */
    public static void setKeepAlive(boolean keepAlive) {
        VoipGlobalConfiguration.getInstance().setKeepAlive(keepAlive);
    }

    /**
     * Read in initSip, which runs in start() and again after each unRegister, so a change here
     * applies the next time the call manager is built.
     */
    public static void setUserAgent(String userAgent) {
        VoipGlobalConfiguration.getInstance().setUserAgent(userAgent);
    }

    public static void setServiceNotification(NotificationCompat.Builder notification) { VoipGlobalConfiguration.getInstance().setServiceNotification(notification);}

    /**
     * Token and app id are read on every register through addPushSupportToHeader; if either is
     * missing, no push header is added.
     */
    public static void setPushToken(String pushToken) {
        VoipGlobalConfiguration.getInstance().setPushToken(pushToken);
    }

    public static void setAppId(String appId) {
        VoipGlobalConfiguration.getInstance().setAppId(appId);
    }

    public static int getClientId() {
        return VoipGlobalConfiguration.getInstance().getClientId();
    }

    public static int getResId() {
        return VoipGlobalConfiguration.getInstance().getResId();
    }

    /**
     * Lazily builds the singleton; without a stored context it logs and returns null, so callers
     * must check the result.
     */
    public static VoipSDK getInstance() {
        // sdk not initiated
        if (sInstance == null) {
            if (VoipGlobalConfiguration.getInstance().getContext() == null) {
                Log.d("", "Oops.... Unable to get instance. Please call VelvalinMessaging.init() " +
                        "before getting the instance");
                return null;
            }

            // start() returns this, so sInstance is assigned only after the services, the stack
            // and the optional service are all set up.
            sInstance = new VoipSDK().start();
        }
        return sInstance;
    }



    /**
     * Order matters: the listener is attached before initSip so stack events reach this object,
     * and the services exist before any callback can use them. mIsEnabled starts true, so register
     * works without a prior enable call.
     */
    private VoipSDK start() {

        mHistoryService = new NtHistoryService(VoipGlobalConfiguration.getInstance().getContext());
        mContactService = new NtContactService(VoipGlobalConfiguration.getInstance().getContext());
        mSoundService = new NtSoundService(VoipGlobalConfiguration.getInstance().getContext());

        mIsEnabled = true;
        mSDK = new PortSipSdk();
        mSDK.setOnPortSIPEvent(this);

        mSDKServiceIntent = new Intent(VoipGlobalConfiguration.getInstance().getContext(), NtVoipService.class);

        // starting the service only if its allowed by the developer
        if (VoipGlobalConfiguration.getInstance().getKeepAlive()) {
            // From Android 8.0 (API 26) a service started from the background must go through
            // startForegroundService; older versions use plain startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VoipGlobalConfiguration.getInstance().getContext().startForegroundService(mSDKServiceIntent);
            }else{
                VoipGlobalConfiguration.getInstance().getContext().startService(mSDKServiceIntent);
            }
        }

        // initializeing the SIP
        initSip();

        // initializing network state monitoring
        mNetwork = new NtNetworkService(VoipGlobalConfiguration.getInstance().getContext(), new NtNetworkService.NetworkChangeListener() {
            @Override
            public void handleNetworkChangeEvent(final boolean wifiConnect, final boolean mobileConnect) {
                // The refresh runs on a new thread instead of the listener's thread, and the lock
                // on VoipSDK.class makes refreshes from overlapping network events run one after
                // another.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (VoipSDK.class) {
                            // A refresh is sent only when an account exists and at least one of
                            // wifi or mobile is up; losing both networks sends nothing.
                            if (NtVoipAccount.getInstance().hasAccount()) {
                                if (wifiConnect || mobileConnect) {
                                    mSDK.refreshRegistration(90);
                                }
                            }
                        }
                    }
                }).start();
            }
        });

        return this;
    }

    /**
     * Unregisters, stops the service and drops the singleton, so the next getInstance builds a
     * fresh instance with the settings still held in VoipGlobalConfiguration.
     */
    public void stop(){
        unRegister();
        VoipGlobalConfiguration.getInstance().getContext().stopService(mSDKServiceIntent);
        sInstance = null;
    }

    /**
     * Stops only the background service; registration and the singleton stay in place.
     */
    public void onTerminate(){
        VoipGlobalConfiguration.getInstance().getContext().stopService(mSDKServiceIntent);
    }


    /**
     * With keep true the lock is created if needed and acquired if not already held; with keep
     * false it is released if held, and nothing happens when it was never created.
     */
    private void keepCpuRun(boolean keep) {
        PowerManager pm = (PowerManager) VoipGlobalConfiguration.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
        if (keep) {
            if (mCpuLock == null) {
                mCpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nt:SipSampleCpuLock");
                // If no lock can be created, the method returns without holding one and leaves
                // mCpuLock null, so the next call tries again.
                if (mCpuLock == null) {
                    return;
                }

                mCpuLock.setReferenceCounted(false);
            }

            synchronized (mCpuLock) {
                if (!mCpuLock.isHeld()) {
                    mCpuLock.acquire();
                }
            }
        } else {
            if (mCpuLock != null) {
                synchronized (mCpuLock) {
                    if (mCpuLock.isHeld()) {
                        mCpuLock.release();
                    }
                }
            }
        }
    }


    // sip section

    public boolean makeCall(String phoneNumber, boolean isVideo) {

        // A negative id is treated as a failed call: it returns false before any session, history
        // entry or ring-back tone is created. After that it returns true whether or not the
        // history entry was saved.
        long sessionId = mSDK.call(phoneNumber, true, isVideo);


        if (sessionId < 0) {
            return false;
        }

        // getting the phone number and creating a session around it
        NtVoipContactItem contact = mContactService.fetchContactByPhoneOrStateRoom(phoneNumber);
        // Without a matching contact the raw number is shown, e.g. calling 106 with no contact
        // displays "106".
        String displayName = phoneNumber;
        if(contact != null) {
            displayName = contact.getFullName();
        }

        // The new session replaces any previous one, so getCurrentSession now reports this
        // outgoing call.
        mSession = new NtSessionItem(
                (int) sessionId,
                phoneNumber,
                displayName,
                "Calling ...",
                NtSessionItem.CALL_TYPE.TYPE_OUTGOING);

        mSession.setContact(contact);

        // storing the info about the video
        mSession.setIsVideo(isVideo);

        // prep the call to be entered to the repo
        NtVoipHistoryItem historyItem = new NtVoipHistoryItem(
                phoneNumber,
                NtVoipHistoryItem.HISTORY_STATUS.STATUS_SUCCESSFUL.getId(),
                NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING.getId());
        mSession.setHistory(historyItem);


        // adding the call to the history
        int id = mHistoryService.saveHistoryItem(historyItem);
        // -1 means the entry was not stored; the item stays attached to the session without an id.
        if(id != -1) {
            // meaning we have saved the call and we are ge the id
            historyItem.setId(id);
        }

        // playing the ringing sound
        mSoundService.startRingBackTone();

        // linking the video to the session
        if(isVideo){
            // Only video calls start sending video; audio calls leave it untouched.
            mSDK.sendVideo(sessionId, true);
        }


        return true;
    }


    private boolean initSip() {

        // Does nothing once initialized and returns true, so register can call it every time.
        if (!mSipInitialized) {

            int iRet;
            // create the SIP sdk

            mSDK.CreateCallManager(VoipGlobalConfiguration.getInstance().getContext());

            String strSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            String userAgent = VoipGlobalConfiguration.getInstance().getUserAgent();
            // nextInt(4940) yields 0 to 4939, so the local SIP port falls between 5060 and 9999;
            // e.g. 123 gives 5183.
            int localPort = (new Random()).nextInt(4940) + 5060;

            //init sdk info
            iRet = mSDK.initialize(0,
                    "0.0.0.0",
                    localPort,
                    -1,
                    strSDCardPath,
                    5,  // maximum number of concurrent sessions
                    userAgent,
                    0,
                    0,
                    "",
                    "",
                    false,
                    "");

            // A failed initialize drops the call manager and leaves mSipInitialized false, so the
            // next register tries again.
            if (iRet != 0) {
                // initialize returning anything but 0 counts as failure; the call manager is
                // deleted so a later attempt can create it again.
                Logger.log("init Voip SDK failed");
                mSDK.DeleteCallManager();
                return false;
            }

            //rtp port
            mSDK.setRtpPortRange(12000, 20000);

            mSDK.setSrtpPolicy(0);

            mSDK.setLicenseKey(VoipFactory.voipVideoKey());

            //setup the audio codec
            mSDK.addAudioCodec(105);
            mSDK.addAudioCodec(9);
            mSDK.addAudioCodec(3);
            mSDK.addAudioCodec(0);
            mSDK.addAudioCodec(8);
            mSDK.addAudioCodec(18);

            //setup video codec
            mSDK.addVideoCodec(122);
            mSDK.addVideoCodec(125);
            mSDK.addVideoCodec(120);


            // Setting up audio and video properties

            mSDK.enableAEC(true);
            mSDK.enableANS(true);
            mSDK.enableVAD(true);
            mSDK.enableAudioQos(true);
            // New calls start on the speakerphone until the device is changed through getSDK.
            mSDK.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);

            // Video is configured for 1280x720 on device id 1.
            mSDK.setVideoResolution(1280, 720);
            mSDK.setVideoDeviceId(1);


            // Set only after every configuration step, so a failed initialize above leaves it
            // false.
            mSipInitialized = true;
        }
        return true;
    }

    /**
     * Enables or disabled the sdk
     * @param enable true to register, false to unregister
     */
    public void enable(boolean enable){
        // The flag is stored before registering, so register sees it; false also stops
        // onRegisterFailure from starting a reconnection loop.
        mIsEnabled = enable;

        if(enable){
            register();
        }else{
            unRegister();
        }
    }

    /**
     * Returns false without touching SIP when disabled or when no account exists, and false when
     * the SIP stack cannot start; true only means registration was requested.
     */
    public boolean register() {

        // Every early return in this method happens before any SIP message is sent.
        if (!mIsEnabled) {
            Logger.log("Oops... sdk not enabled. Please call enable(boolean)");
            return false;
        }

        // it needs to have an account in order to start the registration of the user
        if (!NtVoipAccount.getInstance().hasAccount()) {
            return false;
        }

        // After unRegister deleted the call manager, this rebuilds and reconfigures it before
        // setUser.
        if (!initSip()) {
            return false;
        }

        // create the sip account

        /*
         * setUser wont do the registration to SIP Proxy server, if you do not call registerServer,
         * there is no way to call outside and receive call from outside.
         */
        mSDK.setUser(
                NtVoipAccount.getInstance().getUsername(),
                NtVoipAccount.getInstance().getUsername(),
                NtVoipAccount.getInstance().getUsername(),
                NtVoipAccount.getInstance().getPassword(),
                NtVoipAccount.getInstance().getUserDomain(),
                NtVoipAccount.getInstance().getDomain(),
                5060,
                "",
                5060,
                null,
                5060);

        // adding the push support header to the registration
        addPushSupportToHeader(true);


        // do the registration
        mSDK.registerServer(90, 3);

        // The outcome arrives later through onRegisterSuccess or onRegisterFailure.
        return true;
    }


    /**
     * Deletes the call manager too, so any later SIP use needs initSip again through register();
     * also ends any reconnection timer and releases the wake lock.
     */
    public boolean unRegister() {
        // Deleting the call manager and clearing mSipInitialized together means the next register
        // runs the full initSip again.
        if (mSDK != null) {
            mSDK.unRegisterServer();  // Unregister
            mSDK.DeleteCallManager();
            mSipInitialized = false;
        }

        // Cancelling the timer stops the 30-second retries; both references are dropped so a later
        // failure can start a new loop.
        if (mReconnectionTimer != null) {
            mReconnectionTimer.cancel();
            mReconnectionTimer = null;
            mReconnectionTask = null;
        }
        // Releases the wake lock taken in onRegisterSuccess, if it is held.
        keepCpuRun(false);

        return true;
    }



    // adds the x-p-push header to REGISTER so the server can reach the device through push
    public void addPushSupportToHeader(boolean allowPush) {

        // Needs both push token and app id; if either is null or empty, nothing is added and
        // REGISTER goes out without the push header.
        if(StrUtils.isNullOrEmpty(VoipGlobalConfiguration.getInstance().getPushToken()) ||
                StrUtils.isNullOrEmpty(VoipGlobalConfiguration.getInstance().getAppId())){
            Logger.log("Unable to make changes to the push register because the token is empty");
            return;
        }


        String value = "";
        if (allowPush) {
            // With token "abc" and app id "app1" the value is
            // "device-os=android;device-uid=abc;allow-call-push=true;allow-message-push=true;app-id=app1";
            // the false branch differs only in the two allow flags.
            value = "device-os=android;" +
                    "device-uid="+VoipGlobalConfiguration.getInstance().getPushToken()+";" +
                    "allow-call-push=true;" +
                    "allow-message-push=true;" +
                    "app-id="+VoipGlobalConfiguration.getInstance().getAppId();

            Logger.log("Enable pushMessage");
        } else {
            value = "device-os=android;" +
                    "device-uid="+VoipGlobalConfiguration.getInstance().getPushToken()+";" +
                    "allow-call-push=false;" +
                    "allow-message-push=false;" +
                    "app-id="+VoipGlobalConfiguration.getInstance().getAppId();

            Logger.log("Disable pushMessage");
        }

        // The header is added to REGISTER messages; register calls this before registerServer so
        // the first REGISTER already carries it.
        mSDK.addSipMessageHeader(-1, "REGISTER", 1, "x-p-push", value);
    }


    public NtSessionItem getCurrentSession(){
        // Null before the first call; afterwards it is the latest call, even after that call has
        // closed.
        return mSession;
    }


    public NtSoundService getSoundService(){
        return mSoundService;
    }

    public NtContactService getContactService(){
        return mContactService;
    }


    public NtHistoryService getHistoryService(){
        return mHistoryService;
    }



    // blf monitoring

    public long startBLFMonitor(String phone){
      // Subscribes to the "dialog" event of the given number; state changes come back through
      // onDialogStateUpdated as NtBLFItem objects, and the return value is the stack's
      // subscription result.
      return  mSDK.sendSubscription(phone, "dialog");
    }


    public PortSipSdk getSDK(){
        // Gives callers direct access to the stack for operations this class does not wrap, such
        // as answering or hanging up.
        return mSDK;
    }





    @Override
    public void onRegisterSuccess(String statusText, int statusCode, String sipMessage) {
        // Going online takes the CPU wake lock and arms the online-to-offline check used in
        // onRegisterFailure.
        mSipOnline = true;
        keepCpuRun(true);

        VoipGlobalConfiguration.getInstance().getDelegate().onRegisterSuccess(statusText, statusCode);

        // cancelling reconnection if any is going on
        if(mReconnectionTask != null){
            mReconnectionTask.cancel();
            mReconnectionTask = null;
        }

        if(mReconnectionTimer != null){
            mReconnectionTimer.cancel();
            mReconnectionTimer.purge();
            mReconnectionTimer = null;
        }

    }

    @Override
    public void onRegisterFailure(String statusText, int statusCode, String sipMessage) {
        // Releases the wake lock and notifies the app on every failure, even when no reconnection
        // follows.
        keepCpuRun(false);

        // notifiying the app that the failure occured
        VoipGlobalConfiguration.getInstance().getDelegate().onRegisterFailure(statusText, statusCode);


        // on registration failure the registration is retried every 30 secs

        // resetting the sip online state to false
        if (mSipOnline) {
            mSipOnline = false;


            // no account, nothing to reconnect
            if(!NtVoipAccount.getInstance().hasAccount()){
                return;
            }

            // means the sdk is not enable by the app owner
            if(!mIsEnabled){
                return;
            }


            // reconnection task has started no need to off another one
            if(mReconnectionTask != null){
                return;
            }

            // reconnection timer is started no need to fire another one
            if(mReconnectionTimer != null){
                return;
            }




            mReconnectionTimer = new Timer();
            mReconnectionTask = new ReconnectionTask();

            // Starts with no delay, then repeats every 30000 ms (30 s) until onRegisterSuccess
            // or unRegister cancels it.
            mReconnectionTimer.schedule(mReconnectionTask, 0, 30000);

        }


    }

    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {

        Logger.log("onInviteIncoming");

        // A second invite that arrives while the current session reports progress is rejected with
        // 486 and creates no session, sound or history entry.
        if(mSession != null){
            // that means i have one call in another call
            // we will ignore this call

            if(mSession.getProgress()){
                mSDK.rejectCall(sessionId, NtConstants.NT_CALL_REJECT_CODE);
                Logger.log("Rejecting the call because user already in another call");
                return;
            }
        }


        // playing the ringtone sound if the app wants it
        if(VoipGlobalConfiguration.getInstance().getDelegate().onVoipInvitePlayRingtone()) {
            mSoundService.startRingTone();
        }


        // triggering the vibration
        if(VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteVibrate()) {
            mSoundService.startVibrating();
        }


        // normally the caller will have the sip uri 106@pbx.example .. but sometime it might change and be only 106
        NtSipUriItem uriItem = new NtSipUriItem(caller);
        String phoneNumber = caller;

        if (uriItem.isValid()) {
            phoneNumber = uriItem.getUsername();

        }


        // getting the phone number and creating a session around it
        NtVoipContactItem contact = mContactService.fetchContactByPhoneOrStateRoom(phoneNumber);
        String displayName = phoneNumber;
        if(contact != null) {
            displayName = contact.getFullName();
        }


        // The new session replaces the previous one, and the history entry below is created before
        // the app is told about the call.
        mSession = new NtSessionItem(
                sessionId,
                phoneNumber,
                displayName,
                "Incoming ...",
                NtSessionItem.CALL_TYPE.TYPE_INCOMING);

        mSession.setContact(contact);

        // storing the info about the video
        mSession.setIsVideo(existsVideo);



        // prep the call to be entered to the repo
        NtVoipHistoryItem historyItem = new NtVoipHistoryItem(
                        phoneNumber,
                        NtVoipHistoryItem.HISTORY_STATUS.STATUS_SUCCESSFUL.getId(),
                        NtVoipHistoryItem.HISTORY_TYPE.TYPE_INCOMING.getId());

        // adding incoming call to history
        int id = mHistoryService.saveHistoryItem(historyItem);
        if(id != -1) {
            // meaning we have saved the call and we are ge the id
            historyItem.setId(id);
        }


        // adding the hsitory item to current session
        mSession.setHistory(historyItem);


        // fire the event

        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteIncoming(sessionId, callerDisplayName, phoneNumber, calleeDisplayName, callee, audioCodecs, videoCodecs, existsAudio, existsVideo, sipMessage);


    }

    @Override
    public void onInviteTrying(long sessionId) {
        Logger.log("OnInviteTrying");

        // Trying, session progress and ringing only log and forward to the delegate.
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteTrying(sessionId);
    }

    @Override
    public void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Logger.log("onInviteSessionProgress");

        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteSessionProgress(sessionId, audioCodecs, videoCodecs, existsEarlyMedia, existsAudio, existsVideo);
    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage) {
        Logger.log("onInviteRinging");
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteRinging(sessionId, statusText, statusCode);

    }

    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Logger.log("onInviteAnswered");
        // Both tones are stopped because either may be playing: the ringtone for an incoming call,
        // the ring-back tone for an outgoing one.
        mSoundService.stopRingTone();
        mSoundService.stopRingBackTone();

        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteAnswered(sessionId, callerDisplayName, caller, calleeDisplayName, callee, audioCodecs, videoCodecs, existsAudio, existsVideo);

    }

    @Override
    public void onInviteFailure(long sessionId, String reason, int code, String sipMessage) {
        Logger.log("onInonInviteFailure");
        mSoundService.stopRingTone();
        mSoundService.stopRingBackTone();

        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteFailure(sessionId, reason, code);

    }

    @Override
    public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, String screenCodecs, boolean existsAudio, boolean existsVideo, boolean existsScreen, String sipMessage) {
        // Only logged; media changes during a call are not passed to the app.
        Logger.log("onInviteUpdated");
    }

    @Override
    public void onInviteConnected(long sessionId) {
        Logger.log("onInviteConnected");
        // Stopped again on connect, as on answer, in case the answered event was not received.
        mSoundService.stopRingTone();
        mSoundService.stopRingBackTone();

        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteConnected(sessionId);

    }

    @Override
    public void onInviteBeginingForward(String forwardTo) {
        Logger.log("onInviteBeginingForward");
    }

    @Override
    public void onInviteClosed(long sessionId, String sipMessage) {
        // Uses mSession without comparing it with sessionId, so the beep depends on the latest
        // session's type and speaker state.
        Logger.log("onInviteClosed");
        mSoundService.stopRingTone();
        mSoundService.stopRingBackTone();


        // playing the exit call sound only for incoming calls
        if(mSession.getCallType() == NtSessionItem.CALL_TYPE.TYPE_INCOMING){
            if (mSession.isSpeaker()) {
                mSoundService.playBeepSoundSpeaker();
            } else {
                mSoundService.playBeepSound();
            }
        }

        VoipGlobalConfiguration.getInstance().getDelegate().onVoipInviteClosed(sessionId);


    }

    @Override
    public void onRemoteHold(long sessionId) {
        // Remote hold and unhold are only logged, not forwarded.
        Logger.log("onRemoteHold");
    }

    @Override
    public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {
        Logger.log("onRemoteUnHold");
    }

    /**
     * From here to the end most callbacks have empty bodies, so those stack events are dropped;
     * the transfer callbacks, onVideoRawCallback and onDialogStateUpdated are the ones forwarded.
     */
    @Override
    public void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage) {

    }

    @Override
    public void onReferAccepted(long sessionId) {

    }

    @Override
    public void onReferRejected(long sessionId, String reason, int code) {

    }

    @Override
    public void onTransferTrying(long sessionId) {
        // The four transfer callbacks pass their arguments to the delegate unchanged.
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipTransferTrying(sessionId);
    }

    @Override
    public void onTransferRinging(long sessionId) {
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipTransferRinging(sessionId);
    }

    @Override
    public void onACTVTransferSuccess(long sessionId) {
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipACTVTransferSuccess(sessionId);
    }

    @Override
    public void onACTVTransferFailure(long sessionId, String reason, int code) {
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipACTVTransferFailure(sessionId, reason,code);
    }

    @Override
    public void onReceivedSignaling(long sessionId, String message) {

    }

    @Override
    public void onSendingSignaling(long sessionId, String message) {

    }

    @Override
    public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onRecvDtmfTone(long sessionId, int tone) {

    }

    @Override
    public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {

    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {

    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {

    }

    @Override
    public void onRecvOptions(String optionsMessage) {

    }

    @Override
    public void onRecvInfo(String infoMessage) {

    }

    @Override
    public void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onSendMessageSuccess(long sessionId, long messageId, String sipMessage) {

    }

    @Override
    public void onSendMessageFailure(long sessionId, long messageId, String reason, int code, String sipMessage) {

    }

    @Override
    public void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage) {

    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String sipMessage) {

    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code, String sipMessage) {

    }

    @Override
    public void onPlayAudioFileFinished(long sessionId, String fileName) {

    }

    @Override
    public void onPlayVideoFileFinished(long sessionId) {

    }

    @Override
    public void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz) {
    }

    @Override
    public void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength) {
        // Each raw video frame is handed to the delegate with its size and buffer length.
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipVideoRawCallback(sessionId, callbackType, width, height, data,dataLength);
    }

    @Override
    public void onDialogStateUpdated(String blfMonitoredUri, String blfDialogState, String blfDialogId, String blfDialogDirection) {
        Logger.log("onDialogStateUpdated");

        // object to hold the blf
        NtBLFItem item = new NtBLFItem(blfMonitoredUri,blfDialogState,blfDialogId,blfDialogDirection);
        VoipGlobalConfiguration.getInstance().getDelegate().onVoipBLFUpdate(item);
    }

    @Override
    public void onRTPPacketCallback(long sessionId, int mediaType, int direction, byte[] rtpPacket, int packetSize) {

    }

    @Override
    public void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> devices) {

    }

    @Override
    public void onSubscriptionFailure(long subscribeId, int statusCode) {

    }

    @Override
    public void onSubscriptionTerminated(long subscribeId) {

    }


    // a timer task that will trigger the reconnection
    private class ReconnectionTask extends TimerTask {

        /**
         * Runs on the Timer's thread, first right after scheduling and then every 30 seconds,
         * asking the stack to refresh registration until onRegisterSuccess or unRegister cancels
         * it.
         */
        @Override
        public void run() {
            Logger.log("triggering the recconection now");
            mSDK.refreshRegistration(0);
        }
    }
}
