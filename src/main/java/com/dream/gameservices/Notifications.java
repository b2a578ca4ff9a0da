/*
 * Builds and posts notifications for two sources, server pushes and finished timers. Both funnel
 * into Show with an id, title, text, optional URI, optional large icon and a channel name. On API
 * 26 and later, Show first creates a channel that uses the type as both id and name, and it adds a
 * tap intent only when one can be resolved.
 */
package com.dream.gameservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

/**
 * Push and timer notifications. A tap opens uri when there is one, else the game. type names the
 * notification channel.
 */
public class Notifications {

    public static void Push(String packageName, Context context, String title, String message, String uri, Bitmap largeIcon, String type) {
        // The id is the hash of title plus message, so a second push with the same text replaces
        // the first instead of adding a notification.
        Show(context, (title + message).hashCode(), packageName, title, message, uri, largeIcon, type);
    }

    public static void TimerPushNotification(Context context, Timer.TimerObject timer) {
        // Keyed by the timer's name, so a timer that fires again replaces its own notification;
        // the empty uri makes a tap open the game.
        Show(context, timer.name.hashCode(), context.getPackageName(), timer.notiTitle, timer.notiMsg, "", null, timer.notifType);
    }

    private static void Show(Context context, int id, String packageName, String title, String message, String uri, Bitmap largeIcon, String type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(type, type, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, type);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // A null or empty uri falls back to the package's launch intent, which is null when that
        // package has no launcher activity.
        Intent open = TextUtils.isEmpty(uri)
                ? context.getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (open != null) {
            // Using the notification id as the request code keeps PendingIntents of different
            // notifications apart, while FLAG_UPDATE_CURRENT refreshes the one reused under the
            // same id.
            builder.setContentIntent(PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting under an id that is already showing updates that notification in place.
        manager.notify(id, builder.build());
    }
}
