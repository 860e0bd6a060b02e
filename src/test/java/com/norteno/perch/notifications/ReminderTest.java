/*
 * Robolectric tests of reminders set through the page's bridge. createReminder parses a date with
 * a zone offset and schedules an alarm whose broadcast carries a ready-built notification.
 * isReminderScheduled reports whether that alarm is still pending. Firing the alarm posts the
 * notification and ends the schedule, a bad date schedules nothing, and the notification's delete
 * intent also unschedules it.
 */
package com.norteno.perch.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import com.norteno.perch.RunningApp;
import com.norteno.perch.webclient.PerchAppWebInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * The date is in RFC 1123 form, and 09:30 at +0100 is 08:30 UTC.
     */
    private static final String DATE = "Wed, 16 Dec 2026 09:30:00 +0100";
    private static final String URL = "https://www.app.example/events/1";

    /**
     * JUnit makes a new instance for each test, so every test launches a fresh app.
     */
    private final RunningApp app = RunningApp.launch();
    private final PerchAppWebInterface bridge = app.bridge;
    private final ShadowAlarmManager alarms = shadowOf(app.activity.getSystemService(AlarmManager.class));

    private boolean scheduled() {
        return bridge.isReminderScheduled("event-1", "Standup", "Daily standup", URL);
    }

    @Test
    public void reminderFiresItsNotificationOnce() throws Exception {
        assertTrue(bridge.createReminder("event-1", DATE, "Standup", "Daily standup", URL));
        assertTrue(scheduled());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // This is DATE in epoch milliseconds with its +0100 offset applied, so the alarm fires at
        // 08:30 UTC.
        assertEquals(1797409800000L, alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent acts as the alarm firing, and idle runs the broadcast
        // it delivers.
        alarm.operation.send();
        RunningApp.idle();
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        // The notification id is the reminder id's hashCode, so each reminder has one
        // notification.
        Notification notification = shadowOf(notifications).getNotification("event-1".hashCode());
        assertEquals("REMINDER", notification.getChannelId());
        assertEquals("Daily standup", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("perchapps://www.app.example/events/1"),
                shadowOf(notification.contentIntent).getSavedIntent().getData());
        assertFalse(scheduled());
    }

    @Test
    public void badDateSchedulesNothingAndDismissCancels() throws Exception {
        // A date not in the expected form makes createReminder return false with no alarm set.
        assertFalse(bridge.createReminder("event-1", "2026-12-16 09:30", "Standup", "Daily standup", URL));
        assertNull(alarms.peekNextScheduledAlarm());

        assertTrue(bridge.createReminder("event-1", DATE, "Standup", "Daily standup", URL));
        // The notification is taken from the alarm's saved intent under EXTRA_NOTIFICATION,
        // without firing the alarm.
        Notification notification = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getParcelableExtra(ReminderNotificationReceiver.EXTRA_NOTIFICATION);
        // Clearing the notification sends its delete intent, which unschedules the reminder.
        notification.deleteIntent.send();
        RunningApp.idle();
        assertFalse(scheduled());
    }
}
