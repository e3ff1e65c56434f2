package com.pelronor.hybird.md.engine.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Sets the number on the app icon's badge. Launchers show the count of a notification that carries
 * it; a count of 0 removes it.
 */
public class BadgeUtil {

    public static final int BADGE_NOTIFICATION_ID = 0x0BAD6E;
    public static final String CHANNEL_ID = "badge";

    public static void setBadgeCount(Context context, int count) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (count <= 0) {
            nm.cancel(BADGE_NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(MDNativeUtils.getAppIconId(context))
                .setContentTitle(MDNativeUtils.getAppName(context))
                .setNumber(count)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .build();
        nm.notify(BADGE_NOTIFICATION_ID, notification);
    }
}
