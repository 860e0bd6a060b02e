package com.norteno.perch.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.f_2;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.network.PerchClient;
import com.norteno.perch.notifications.NotificationHelper;
import com.norteno.perch.util.Logger;
import com.norteno.perch.webclient.LoginStateNotifier;
import com.norteno.perch.webclient.WebActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b_2;

import java.util.Map;

public class PushReceiver extends FirebaseMessagingService {
  private static final String TAG = PushReceiver.class.getSimpleName();

  @Override
  public void a(b_2 message) {
    if (LoginStateNotifier.isLoggedIn()) {
      Logger.verbose(TAG, "onMessageReceived: from \"%s\" and data '%s'", message.f(), message.e());
      showNotification(this, message.e());
    }
  }

  @Override
  public void b(String s) {
    if (LoginStateNotifier.isLoggedIn()) {
      Logger.debug(TAG, "Refreshed token: " + s);
      PushRegistration.onRegistered(this, s);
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
        Intent intent = WebActivity.createViewIntent(context, TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString));
        intent.putExtra("LAUNCHED_VIA_NOTIFICATION", Boolean.TRUE);
        for (Map.Entry<String, String> entry : data.entrySet()) {
          intent.putExtra(entry.getKey(), entry.getValue());
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Logger.verbose(TAG, "Notification intent: %s, extras: %s", intent, intent.getExtras());
        f_2.d_2 builder = NotificationHelper.buildReminderNotification(context,
                "PERCH", title, message);
        builder.a(System.currentTimeMillis());
        builder.a(pendingIntent);

        manager.notify(0, builder.a());
      }
    } else {
      Logger.info(TAG, "Skipping displayNotification that was for another environment: \"%s\"", data);
    }
  }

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
