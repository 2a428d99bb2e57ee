/*
 * Posts status bar notifications through one shared instance bound to the application context,
 * with a single high-importance channel created on Android O and later. Callers either call notify
 * with every field at once, or get a Builder from build(id), set its fields and call show(); both
 * paths end in the private post method. The notification id is also the PendingIntent request
 * code, so each id keeps its own tap intent, and cancelNotification removes a notification by that
 * same id.
 */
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

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotifyService sInstance;
    /**
     * Every notification is built with this channel id, so on O and later it must match the
     * channel the constructor creates.
     */
    public static final String kTagChannelId = "kTagNotificationChannel_default";

    private NotificationManager mManager;

    private NotifyService() {
        super(TalkApplication.getInstance());
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O; creating one again with the same id keeps the existing
        // channel, so this can run each time the process starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mManager.createNotificationChannel(new NotificationChannel(kTagChannelId,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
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
        // Color 0 is the builder's default, so notifications posted this way get no accent color.
        post(id, title, message, activityClass, extras, icon, 0, ongoing);
    }

    private void post(int id, String title, String message, Class<?> activityClass, Bundle extras, int icon, int color, boolean ongoing) {
        Intent intent = new Intent(mContext, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity; SINGLE_TOP stops a tap from stacking a second copy of an activity
        // already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same request code
        // already exists; FLAG_IMMUTABLE only exists from API 23, so older versions add nothing.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The id doubles as the request code, so notifications with different ids keep separate
        // extras, while reposting the same id refreshes them.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, flags);

        // The content text is the collapsed line and BigTextStyle shows the whole message when
        // expanded; ongoing and auto cancel are always opposites.
        mManager.notify(id, new NotificationCompat.Builder(mContext, kTagChannelId)
                .setSmallIcon(icon)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build());
    }

    public void cancelNotification(int id) {
        // Removes whatever notification was posted with this id.
        mManager.cancel(id);
    }

    public Builder build(int id) {
        // Nothing is shown until show() is called on the returned Builder.
        return new Builder(id);
    }

    /**
     * One notification set up step by step; show() posts it. Without auto cancel it is ongoing.
     */
    public class Builder {
        private final int mId;
        private Class<?> mActivityClass;
        private Bundle mExtras;
        private String mTitle;
        private String mMessage;
        private int mIcon;
        private int mColor;
        private boolean mAutoCancel;

        private Builder(int id) {
            mId = id;
        }

        public Builder setOpenActivity(Class<?> activityClass, Bundle extras) {
            mActivityClass = activityClass;
            // Extras may be null, in which case post adds none to the intent.
            mExtras = extras;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setSmallIcon(int icon, int color) {
            mIcon = icon;
            // A color of 0 leaves the builder's default color.
            mColor = color;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mAutoCancel = autoCancel;
            return this;
        }

        public void show() {
            // Auto cancel is inverted into the ongoing flag, which post uses for both setOngoing
            // and setAutoCancel.
            post(mId, mTitle, mMessage, mActivityClass, mExtras, mIcon, mColor, !mAutoCancel);
        }
    }
}
