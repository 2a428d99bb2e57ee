/*
 * Android Service that keeps the messaging process running. On each start it takes the
 * notification held by MessagingConfiguration, sets its title and ongoing flag, and promotes the
 * service to the foreground under SERVICE_ID; if no notification is configured, it is not
 * promoted. The service cannot be bound, and onDestroy removes the foreground notification.
 */
package com.alvalix.velvalin.messaging.mqsdk.nativeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;

public class MessagingService extends Service {

    public static final int SERVICE_ID = 101;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.log("Starting Forgound Service");

        Logger.log("Starting Forgound Messaging Service ");

        if (MessagingConfiguration.getInstance().getServiceNotification() != null) {
            MessagingConfiguration.getInstance().getServiceNotification().setContentTitle("velvaLin Phone Service Running");
            MessagingConfiguration.getInstance().getServiceNotification().setOngoing(true);

            startForeground(SERVICE_ID, MessagingConfiguration.getInstance().getServiceNotification().build());
        }


        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground( true);
        stopSelf();
        Logger.log("In onDestroy");
        super.onDestroy();
    }

}
