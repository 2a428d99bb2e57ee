package com.velvalin.ntvoipsdk.nativeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velvalin.ntvoipsdk.util.Logger;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;

/**
 * Main service class that associates the service with
 * the notification
 */
public class NtVoipService extends Service {

    /**
     * Id used for the foreground notification of this service
     */
    public static final int SERVICE_ID = 101;

    /**
     * Started, never bound: binding clients get no interface back.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Triggered when our service is started; moves it to the foreground
     * with the configured notification and asks to be restarted if killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("Starting Forgound Service");
        Logger.log("Starting Forgound Messaging Service ");
        // With no notification configured, startForeground is never called and the service stays
        // in the background.
        if (VoipGlobalConfiguration.getInstance().getServiceNotification() != null) {
            VoipGlobalConfiguration.getInstance().getServiceNotification().setContentTitle("velvaLin Phone Service " + "Running");
            VoipGlobalConfiguration.getInstance().getServiceNotification().setOngoing(true);
            startForeground(SERVICE_ID, VoipGlobalConfiguration.getInstance().getServiceNotification().build());
        }
        // START_STICKY asks the system to recreate the service after killing it; the redelivered
        // intent may be null, which is fine because it is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // True also removes the ongoing notification shown by startForeground.
        stopForeground(true);
        stopSelf();
        Logger.log("In onDestroy");
        super.onDestroy();
    }
}
