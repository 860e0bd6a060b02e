/*
 * Registers the app's two notification channels and builds the shared reminder notification
 * layout. WebActivity calls createNotificationChannels on each creation.
 * ReminderNotificationReceiver builds reminders on the "REMINDER" channel, which exists on Android
 * O and later only once these channels are registered.
 */
package com.norteno.perch.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.norteno.perch.R;

public class NotificationHelper {

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android O; on earlier versions nothing is registered and the
        // builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channels with the system.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // Both channels use default importance, and registering an existing id again does
                // not create a duplicate, so this can run on every activity creation.
                NotificationChannel channel = new NotificationChannel("PERCH",
                        context.getString(R.string.channel_updates_name),
                        importance);
                channel.setDescription(context.getString(R.string.channel_updates_desc));
                notificationManager.createNotificationChannel(channel);

                channel = new NotificationChannel("REMINDER",
                        context.getString(R.string.channel_reminders_name),
                        importance);
                channel.setDescription(context.getString(R.string.channel_reminders_desc));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static NotificationCompat.Builder buildReminderNotification(Context context, String channelId, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notifications);
        // A null title falls back to the app name, so a reminder without a title still shows one.
        if (title == null) {
            title = context.getString(R.string.app_name);
        }
        builder.setContentTitle(title);
        builder.setContentText(text);
        // The same text feeds the collapsed line, the ticker and the expanded BigTextStyle body,
        // so a long message can be read in full when expanded.
        builder.setTicker(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setAutoCancel(true);

        // Returned unbuilt so callers can attach tap and delete intents before building.
        return builder;
    }
}
