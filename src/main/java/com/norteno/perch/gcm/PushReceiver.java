/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging, and acts on them only
 * while LoginStateNotifier reports a logged-in user. A message's data map is first checked against
 * the running build's environment. It then becomes a single notification whose tap opens
 * WebActivity at the message's uri, carrying every data entry as a string extra. New tokens go to
 * PushRegistration.onRegistered, which stores and reports them.
 */
package com.norteno.perch.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.network.PerchClient;
import com.norteno.perch.notifications.NotificationHelper;
import com.norteno.perch.util.Logger;
import com.norteno.perch.webclient.LoginStateNotifier;
import com.norteno.perch.webclient.WebActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushReceiver extends FirebaseMessagingService {
  private static final String TAG = PushReceiver.class.getSimpleName();

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Messages that arrive while logged out are dropped with no notification and no log.
    if (LoginStateNotifier.isLoggedIn()) {
      Logger.verbose(TAG, "onMessageReceived: from \"%s\" and data '%s'", message.getFrom(), message.getData());
      showNotification(this, message.getData());
    }
  }

  @Override
  public void onNewToken(String token) {
    // A token refreshed while logged out is neither saved nor reported.
    if (LoginStateNotifier.isLoggedIn()) {
      Logger.debug(TAG, "Refreshed token: " + token);
      PushRegistration.onRegistered(this, token);
    }
  }

  private static void showNotification(Context context, Map<String, String> data) {
    if (isForThisEnvironment(data)) {
      NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) {
        String message = data.get("message");
        String uriString = data.get("uri");
        String title = data.get("title");
        Logger.verbose(TAG, "displayNotification: \"%s\"", message);
        // A missing or empty uri passes null to createViewIntent instead of parsing an empty
        // string.
        Intent intent = WebActivity.createViewIntent(context, TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString));
        intent.putExtra("LAUNCHED_VIA_NOTIFICATION", Boolean.TRUE);
        for (Map.Entry<String, String> entry : data.entrySet()) {
          intent.putExtra(entry.getKey(), entry.getValue());
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
        // replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.verbose(TAG, "Notification intent: %s, extras: %s", intent, intent.getExtras());
        NotificationCompat.Builder builder = NotificationHelper.buildReminderNotification(context,
                "PERCH", title, message);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);

        // The notification id is always 0, so each new message replaces the notification already
        // shown rather than adding another.
        manager.notify(0, builder.build());
      }
    } else {
      Logger.info(TAG, "Skipping displayNotification that was for another environment: \"%s\"", data);
    }
  }

  /**
   * Production accepts only messages with no environment key. Staging and test builds, QA and
   * preview builds, and debug builds each compare the key against their own
   * PerchClient.Environment. A build matching none of these flags shows nothing.
   */
  private static boolean isForThisEnvironment(Map<String, String> data) {
    String environment = data.get("environment");
    boolean match = false;
    if (PerchApplication.isProduction()) {
      match = (environment == null);
    } else if (PerchApplication.isStaging() || PerchApplication.isTest()) {
      match = PerchClient.Environment.STAGING.matches(environment);
    } else if (PerchApplication.isQa() || PerchApplication.isPreview()) {
      match = PerchClient.Environment.QA.matches(environment);
    } else if (PerchApplication.isDebug()) {
      match = PerchClient.Environment.DEVELOPMENT.matches(environment);
    }
    return match;
  }
}
