/*
 * Holds the VoIP SDK's app-wide values in one instance made on first use and shared by all
 * callers. Every field has a plain getter and setter with no validation, so a value read before it
 * is set is null, false or 0. Logger reads the debug flag here, and NtVoipAccount reads the
 * context here to open its database.
 */
package com.velvalin.ntvoipsdk.util;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.velvalin.ntvoipsdk.util.delegate.NtVoipEventDelegate;

/**
 * Settings shared across the VoIP SDK, set by the app through VoipSDK.
 */
public class VoipGlobalConfiguration {

	/**
	 * Created by the first getInstance and never replaced.
	 */
	private static VoipGlobalConfiguration sInstance;

	private Context mContext;
	private boolean mDebuggable;
	private NtVoipEventDelegate mDelegate;
	private int mClientId;
	private int mResId;
	private boolean mKeepAlive;
	private String mUserAgent;
	private NotificationCompat.Builder mServiceNotification;
	private String mPushToken;
	private String mAppId;

	/**
	 * synchronized so that simultaneous first calls get one shared instance.
	 */
	public static synchronized VoipGlobalConfiguration getInstance() {
		if (sInstance == null) {
			sInstance = new VoipGlobalConfiguration();
		}
		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Must be set before NtVoipAccount.getInstance is first called; otherwise that account object
	 * never gets its database access.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Checked by Logger on every call; the default false turns SDK logging off.
	 */
	public boolean getDebuggable() {
		return mDebuggable;
	}

	public void setDebuggable(boolean debuggable) {
		mDebuggable = debuggable;
	}

	public NtVoipEventDelegate getDelegate() {
		return mDelegate;
	}

	public void setVoipEventDelegate(NtVoipEventDelegate delegate) {
		mDelegate = delegate;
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

	public boolean getKeepAlive() {
		return mKeepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		mKeepAlive = keepAlive;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	public NotificationCompat.Builder getServiceNotification() {
		return mServiceNotification;
	}

	public void setServiceNotification(NotificationCompat.Builder notification) {
		mServiceNotification = notification;
	}

	public String getPushToken() {
		return mPushToken;
	}

	public void setPushToken(String pushToken) {
		mPushToken = pushToken;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}
}
