package org.velvaLin.smartphone.common.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;

/**
 * Posts and cancels the app's status bar notifications. Posting again with the same id replaces
 * the earlier notification.
 */
public class NotifyService extends BaseService {

    private static NotifyService sInstance;
    private static final String kTagChannelId = "kTagNotificationChannel_default";

    private NotificationManager mManager;

    private NotifyService() {
        super(TalkApplication.getInstance());
        mManager = (NotificationManager) mConext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mManager.createNotificationChannel(new NotificationChannel(kTagChannelId,
                    mConext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static NotifyService getInstance() {
        if (sInstance == null) sInstance = new NotifyService();
        return sInstance;
    }

    /**
     * Tapping the notification opens activityClass with the extras. An ongoing notification can
     * not be swiped away and stays after a tap; the others close when tapped.
     */
    public void notify(int id, String title, String message, Class<?> activityClass, Bundle extras, int icon, boolean ongoing) {
        Intent intent = new Intent(mConext, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(mConext, id, intent, flags);

        mManager.notify(id, new NotificationCompat.Builder(mConext, kTagChannelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build());
    }

    public void cancelNotification(int id) {
        mManager.cancel(id);
    }
}
