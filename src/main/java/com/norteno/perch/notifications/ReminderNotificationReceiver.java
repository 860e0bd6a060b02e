/*
 * Schedules reminder notifications as exact alarms and tears them down again. scheduleReminder
 * builds a finished Notification and stores it, with a nested cancel Intent, in a broadcast
 * PendingIntent keyed by the notification id. When the alarm fires, onReceive posts the
 * notification and then cancels that PendingIntent. Dismissing the notification sends the cancel
 * Intent back here. isReminderScheduled and cancelReminder both look the PendingIntent up with
 * FLAG_NO_CREATE, so a reminder counts as scheduled only until it fires or is dismissed.
 */
package com.norteno.perch.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.norteno.perch.webclient.WebActivity;

public class ReminderNotificationReceiver extends BroadcastReceiver {

    public static String EXTRA_NOTIFICATION = "NOTIFICATION";
    public static String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static String EXTRA_NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
    public static String EXTRA_NOTIFICATION_CANCEL = "NOTIFICATION_CANCEL";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        // The cancel key holds a boolean true in dismiss broadcasts but a nested Intent in alarm
        // broadcasts; Bundle's typed getter returns the default false for a value of the wrong
        // type, so alarm broadcasts take the else branch.
        if (intent.getBooleanExtra(EXTRA_NOTIFICATION_CANCEL, false)) {
            cancelReminder(context, intent);
        } else {
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(notificationId, notification);
            }
            // The nested Intent carries the id, title, text and data needed to rebuild and cancel
            // the alarm PendingIntent, so the reminder stops reporting as scheduled once it has
            // been shown.
            Intent cancelIntent = intent.getParcelableExtra(EXTRA_NOTIFICATION_CANCEL);
            cancelReminder(context, cancelIntent);
        }
    }

    private static PendingIntent buildReminderIntent(boolean cancel, Context context, int notificationId,
                                                     String title, String text, Uri uri) {
        Intent cancelIntent = new Intent(context, ReminderNotificationReceiver.class);
        cancelIntent.putExtra(EXTRA_NOTIFICATION_CANCEL, true);
        cancelIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        cancelIntent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        cancelIntent.putExtra(EXTRA_NOTIFICATION_TEXT, text);
        cancelIntent.setData(uri);
        // Delete intent: the cancel-flagged broadcast that reaches this receiver when the user
        // swipes the notification away.
        PendingIntent dismiss = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);

        Intent intent = WebActivity.createViewIntent(context, uri);
        intent.putExtra("LAUNCHED_VIA_NOTIFICATION", Boolean.TRUE);
        PendingIntent tapAction = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder =
                NotificationHelper.buildReminderNotification(context, "REMINDER", title, text);
        builder.setContentIntent(tapAction);
        builder.setDeleteIntent(dismiss);
        Notification notification = builder.build();

        Intent notificationIntent = new Intent(context, ReminderNotificationReceiver.class);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_CANCEL, cancelIntent);
        // FLAG_NO_CREATE only looks up an existing PendingIntent and yields null when none
        // matches, while FLAG_CANCEL_CURRENT replaces any existing one so the fresh notification
        // extras are stored. Extras take no part in matching, so the request code notificationId
        // decides which reminder is found.
        int flags = cancel ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_CANCEL_CURRENT;
        return PendingIntent.getBroadcast(context, notificationId, notificationIntent, flags);
    }

    private static void cancelReminder(Context context, Intent intent) {
        // A missing id defaults to -1, so the lookup targets whatever is stored under request code
        // -1.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
        String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
        Uri uri = intent.getData();
        PendingIntent alarmIntent = buildReminderIntent(true, context, notificationId, title, text, uri);
        if (alarmIntent != null) {
            alarmIntent.cancel();
        }
    }

    public static boolean isReminderScheduled(Context context, int notificationId, String title, String text, Uri uri) {
        return buildReminderIntent(true, context, notificationId, title, text, uri) != null;
    }

    public static boolean scheduleReminder(Context context, int notificationId, long time,
                                           String title, String text, Uri uri) {
        PendingIntent alarmIntent = buildReminderIntent(false, context, notificationId, title, text, uri);
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Cancel existing notification
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // Clears a notification already showing under this id before the new alarm is
                    // set.
                    manager.cancel(notificationId);
                }

                // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device
                // when the alarm fires.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
                return true;
            }
        }
        // Reached when no PendingIntent was produced or no AlarmManager is available, telling the
        // caller nothing was scheduled.
        return false;
    }
}
