/*
 * Holds the messaging SDK's app-wide values in one instance that is made on first use and shared
 * by every caller. Each field is a bare getter and setter with no checks, so a value read before
 * it is set is null, false or 0. The media name is the exception, starting as "Messaging Images".
 * Logger reads the debug flag here on every call, and MessageUtils reads the context here to reach
 * preferences.
 */
package com.alvalix.velvalin.messaging.mqsdk.utils;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.alvalix.velvalin.messaging.mqsdk.delegate.ConnectionDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingPushDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings shared across the messaging SDK, set by the app through VelvalinMessaging.
 */
public class MessagingConfiguration {

    /**
     * Created by the first getInstance and never replaced, so all callers see the same settings.
     */
    private static MessagingConfiguration sInstance;

    private Context mContext;
    private ConnectionDelegate mConnectionDelegate;
    private MessagingPushDelegate mMessagingPushDelegate;
    // delegates are called from the broker's worker threads while the app adds and removes them
    private final List<MessagingDelegate> mMessagingDelegates = new CopyOnWriteArrayList<MessagingDelegate>();
    private String mVHost;
    private String mSubscribe;
    private NotificationCompat.Builder mServiceNotification;
    private boolean mKeepAlive;
    private String mMediaFileName = "Messaging Images";
    private boolean mDebugMode;
    private int mClientId;
    private int mResId;

    /**
     * synchronized so that two threads making the first call at once cannot create two instances.
     */
    public static synchronized MessagingConfiguration getInstance() {
        if (sInstance == null) {
            sInstance = new MessagingConfiguration();
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * MessageUtils.generateDeviceID opens preferences with this context, so it must be set before
     * that call.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public ConnectionDelegate getConnectionDelegate() {
        return mConnectionDelegate;
    }

    public void setConnectionDelegate(ConnectionDelegate delegate) {
        mConnectionDelegate = delegate;
    }

    public MessagingPushDelegate getMessagingPushDelegate() {
        return mMessagingPushDelegate;
    }

    public void setMessagePushDelegate(MessagingPushDelegate delegate) {
        mMessagingPushDelegate = delegate;
    }

    /**
     * Returns the live list, not a copy. A loop over it walks a snapshot, so delegates added or
     * removed meanwhile do not disturb a delivery in progress.
     */
    public List<MessagingDelegate> getMessagingDelegate() {
        return mMessagingDelegates;
    }

    /**
     * Ignores null and delegates already present, so each registered delegate is listed once.
     */
    public void addMessageDelegate(MessagingDelegate delegate) {
        if (delegate != null && !mMessagingDelegates.contains(delegate)) {
            mMessagingDelegates.add(delegate);
        }
    }

    /**
     * Removing an absent delegate, or null, changes nothing.
     */
    public void removeMessageDelegate(MessagingDelegate delegate) {
        mMessagingDelegates.remove(delegate);
    }

    public String getVHost() {
        return mVHost;
    }

    public void setVHost(String vHost) {
        mVHost = vHost;
    }

    public String getSubscribe() {
        return mSubscribe;
    }

    public void setSubscribe(String subscribe) {
        mSubscribe = subscribe;
    }

    public NotificationCompat.Builder getServiceNotification() {
        return mServiceNotification;
    }

    public void setServiceNotification(NotificationCompat.Builder notification) {
        mServiceNotification = notification;
    }

    public boolean getKeepAlive() {
        return mKeepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    public String getMediaFileName() {
        return mMediaFileName;
    }

    public void setMediaFileName(String name) {
        mMediaFileName = name;
    }

    /**
     * Logger checks this on every call; the default false silences all SDK logging.
     */
    public boolean getDebugMode() {
        return mDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public int getClientId() {
        return mClientId;
    }

    public void setClientId(int clientId) {
        mClientId = clientId;
    }

    public int getResId() {
        return mResId;
    }

    public void setResId(int resId) {
        mResId = resId;
    }
}
