package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the PortSIP VoIP SDK engine (a commercial engine no registry serves), with the
 * members VoipSDK and the app call. There is no network: it keeps its own registration and
 * session state and plays a far end that picks up every call it is given. The far end's own acts
 * (calling in, hanging up) are raised through the public static methods, for tests and runs.
 * Events are posted to the main looper, as the engine delivers them, never raised inside the
 * call that causes them. Methods return 0 or a negative error code, as the engine does.
 */
public class PortSipSdk {

    private static final int ERR_NOT_INITIALIZED = -60001;
    private static final int ERR_NOT_REGISTERED = -60002;
    private static final int ERR_INVALID_SESSION = -60003;
    private static final int ERR_INVALID_ARGUMENT = -60004;
    private static final int ERR_LICENSE_KEY = -60005;

    // the engine whose call manager is up: the one the far end's acts reach
    private static volatile PortSipSdk sEngine;

    /** What reached the media of the calls, in order ("hold 3", "dtmf 5 3", "audio SPEAKER_PHONE"). */
    public static final List<String> MEDIA = Collections.synchronizedList(new ArrayList<String>());

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPortSIPEvent mListener;
    private boolean mCallManager;
    private boolean mInitialized;
    private boolean mRegistered;
    private String mUserName;
    private String mPassword;
    private String mUserDomain;
    private String mSipServer;
    private long mNextId = 1;
    private final Set<Long> mSessions = new HashSet<>();
    // incoming sessions not answered yet
    private final Set<Long> mRinging = new HashSet<>();

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        mListener = listener;
    }

    public synchronized void CreateCallManager(Context context) {
        mCallManager = true;
        sEngine = this;
    }

    /**
     * Drops everything: user, registration and sessions.
     */
    public synchronized void DeleteCallManager() {
        mCallManager = false;
        mInitialized = false;
        mRegistered = false;
        mUserName = mPassword = mUserDomain = mSipServer = null;
        mSessions.clear();
        mRinging.clear();
        if (sEngine == this) {
            sEngine = null;
        }
    }

    public synchronized int initialize(int transport, String localIp, int localSipPort, int logLevel, String logFilePath,
                                       int maxCallLines, String sipAgent, int audioDeviceLayer, int videoDeviceLayer,
                                       String tlsCertificatesRootPath, String tlsCipherList, boolean verifyTlsCertificate,
                                       String dnsServers) {
        if (!mCallManager) {
            return ERR_NOT_INITIALIZED;
        }
        mInitialized = true;
        return 0;
    }

    /**
     * There is no license to check here, so no key is taken: the engine runs as unlicensed.
     */
    public int setLicenseKey(String key) {
        return ERR_LICENSE_KEY;
    }

    /**
     * Settings are ignored here, and only the initialized check is kept; the engine applies them
     * to its media. The same holds for the other methods that return ready().
     */
    public int setRtpPortRange(int minimumRtpPort, int maximumRtpPort) {
        return ready();
    }

    public int setSrtpPolicy(int policy) {
        return ready();
    }

    public int addAudioCodec(int codecType) {
        return ready();
    }

    public int addVideoCodec(int codecType) {
        return ready();
    }

    public int enableAEC(boolean enable) {
        return ready();
    }

    public int enableANS(boolean enable) {
        return ready();
    }

    public int enableVAD(boolean enable) {
        return ready();
    }

    public int enableAudioQos(boolean enable) {
        return ready();
    }

    public int setVideoResolution(int width, int height) {
        return ready();
    }

    public int setVideoDeviceId(int deviceId) {
        return ready();
    }

    public synchronized int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        MEDIA.add("audio " + device);
        return 0;
    }

    public synchronized int setUser(String userName, String displayName, String authName, String password, String userDomain,
                                    String sipServer, int sipServerPort, String stunServer, int stunServerPort,
                                    String outboundServer, int outboundServerPort) {
        if (!mInitialized) {
            return ERR_NOT_INITIALIZED;
        }
        mUserName = userName;
        mPassword = password;
        mUserDomain = userDomain;
        mSipServer = sipServer;
        return 0;
    }

    public int registerServer(int expires, int retryTimes) {
        return register();
    }

    public int refreshRegistration(int expires) {
        return register();
    }

    public synchronized int unRegisterServer() {
        mRegistered = false;
        return 0;
    }

    /**
     * The server takes the user when name, password and server are all set.
     */
    private synchronized int register() {
        if (!mInitialized) {
            return ERR_NOT_INITIALIZED;
        }
        mRegistered = !isEmpty(mUserName) && !isEmpty(mPassword) && !isEmpty(mSipServer);
        if (mRegistered) {
            post(() -> mListener.onRegisterSuccess("OK", 200, ""));
        } else {
            post(() -> mListener.onRegisterFailure("Unauthorized", 401, ""));
        }
        return 0;
    }

    /**
     * Returns the new session id; the far end then rings and picks up.
     */
    public synchronized long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!mRegistered) {
            return ERR_NOT_REGISTERED;
        }
        if (isEmpty(callee)) {
            return ERR_INVALID_ARGUMENT;
        }
        final long sessionId = mNextId++;
        final String calleeUri = callee.contains("@") ? callee : "sip:" + callee + "@" + mUserDomain;
        final String callerUri = "sip:" + mUserName + "@" + mUserDomain;
        mSessions.add(sessionId);

        postToSession(sessionId, () -> mListener.onInviteTrying(sessionId));
        postToSession(sessionId, () -> mListener.onInviteRinging(sessionId, "Ringing", 180, ""));
        postToSession(sessionId, () -> mListener.onInviteAnswered(sessionId, mUserName, callerUri, callee, calleeUri,
                "PCMU", videoCall ? "H264" : "", true, videoCall, ""));
        postToSession(sessionId, () -> mListener.onInviteConnected(sessionId));
        return sessionId;
    }

    public synchronized int answerCall(long sessionId, boolean videoCall) {
        if (!mRinging.remove(sessionId)) {
            return ERR_INVALID_SESSION;
        }
        postToSession(sessionId, () -> mListener.onInviteConnected(sessionId));
        return 0;
    }

    public synchronized int rejectCall(long sessionId, int code) {
        mRinging.remove(sessionId);
        return mSessions.remove(sessionId) ? 0 : ERR_INVALID_SESSION;
    }

    /**
     * Ends the session here; the engine reports no event for a hang-up of its own side.
     */
    public synchronized int hangUp(long sessionId) {
        mRinging.remove(sessionId);
        return mSessions.remove(sessionId) ? 0 : ERR_INVALID_SESSION;
    }

    public int hold(long sessionId) {
        return media(sessionId, "hold");
    }

    public int unHold(long sessionId) {
        return media(sessionId, "unhold");
    }

    /**
     * Only the outgoing-audio flag is recorded; the other three flags are ignored, where the
     * engine mutes each direction it is given.
     */
    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        return media(sessionId, "mute " + muteOutgoingAudio);
    }

    /**
     * The DTMF method, duration and local tone are ignored here; only the code is recorded.
     */
    public int sendDtmf(long sessionId, int dtmfMethod, int code, int dtmfDuration, boolean playDtmfTone) {
        return media(sessionId, "dtmf " + code);
    }

    /**
     * This only checks the session; no video starts or stops.
     */
    public int sendVideo(long sessionId, boolean send) {
        return session(sessionId);
    }

    /**
     * Returns the header's id, for the engine to add to the given method's messages.
     */
    public synchronized long addSipMessageHeader(long sessionId, String methodName, int msgType, String headerName, String headerValue) {
        // No header is ever added to a message here; only an id is handed out.
        if (!mInitialized) {
            return ERR_NOT_INITIALIZED;
        }
        return mNextId++;
    }

    /**
     * Returns the subscription id.
     */
    public synchronized long sendSubscription(String to, String eventName) {
        if (!mRegistered) {
            return ERR_NOT_REGISTERED;
        }
        return mNextId++;
    }

    /**
     * The far end calls in: returns the new session id, or an error when no engine is registered.
     */
    public static long remoteCall(String caller, boolean videoCall) {
        PortSipSdk engine = sEngine;
        return engine == null ? ERR_NOT_REGISTERED : engine.incoming(caller, videoCall);
    }

    /**
     * The far end hangs up: false when the session is not live.
     */
    public static boolean remoteHangUp(long sessionId) {
        PortSipSdk engine = sEngine;
        return engine != null && engine.closed(sessionId);
    }

    private synchronized long incoming(final String caller, final boolean videoCall) {
        if (!mRegistered) {
            return ERR_NOT_REGISTERED;
        }
        final long sessionId = mNextId++;
        final String callerUri = "sip:" + caller + "@" + mUserDomain;
        final String calleeUri = "sip:" + mUserName + "@" + mUserDomain;
        mSessions.add(sessionId);
        mRinging.add(sessionId);

        postToSession(sessionId, () -> mListener.onInviteIncoming(sessionId, caller, callerUri, mUserName, calleeUri,
                "PCMU", videoCall ? "H264" : "", true, videoCall, ""));
        return sessionId;
    }

    private synchronized boolean closed(final long sessionId) {
        mRinging.remove(sessionId);
        if (!mSessions.remove(sessionId)) {
            return false;
        }
        post(() -> mListener.onInviteClosed(sessionId, ""));
        return true;
    }

    private int ready() {
        return mInitialized ? 0 : ERR_NOT_INITIALIZED;
    }

    private synchronized int session(long sessionId) {
        return mSessions.contains(sessionId) ? 0 : ERR_INVALID_SESSION;
    }

    private int media(long sessionId, String act) {
        int result = session(sessionId);
        if (result == 0) {
            MEDIA.add(act + " " + sessionId);
        }
        return result;
    }

    private void post(final Runnable event) {
        mHandler.post(() -> {
            if (mListener != null) {
                event.run();
            }
        });
    }

    /**
     * A session's events stop once it has ended.
     */
    private void postToSession(final long sessionId, final Runnable event) {
        post(() -> {
            synchronized (PortSipSdk.this) {
                if (!mSessions.contains(sessionId)) {
                    return;
                }
            }
            event.run();
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
