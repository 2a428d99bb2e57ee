/*
 * Listens for connectivity broadcasts and reports to its listener whether the active network is
 * wifi, mobile data, or neither. Registration happens in the constructor, after the listener is
 * stored. The broadcast itself carries no data used here: each event queries ConnectivityManager
 * for the active network and derives both flags from its type and connected state.
 */
package com.velvalin.ntvoipsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvalin.ntvoipsdk.util.Logger;

/**
 * Watches the connectivity broadcasts and tells the listener whether wifi and mobile data are
 * connected after each change.
 */
public class NtNetworkService extends BaseService {

    public interface NetworkChangeListener {
        void handleNetworkChangeEvent(boolean wifiConnect, boolean mobileConnect);
    }

    private NetworkChangeListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // The null check must precede the dereferences below; a missing or still-connecting
            // network makes both flags false.
            boolean connected = info != null && info.isConnected();
            // Only one type can match, so the flags are never both true; any other network type
            // reports false and false.
            boolean wifiConnect = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
            boolean mobileConnect = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;

            Logger.log("Network changed, wifi: %s, mobile: %s", wifiConnect, mobileConnect);
            mListener.handleNetworkChangeEvent(wifiConnect, mobileConnect);
        }
    };

    public NtNetworkService(Context context, NetworkChangeListener listener) {
        super(context);
        mListener = listener;

        // The listener is already set at this point, so no broadcast can reach a null listener.
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
