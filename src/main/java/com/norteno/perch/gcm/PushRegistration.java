/*
 * Keeps the Firebase registration token in a private preferences file under registration_id and
 * reports it to DeviceRegistrar. PushReceiver calls onRegistered with each refreshed token.
 * unregister deletes the Firebase instance ID on a background thread when a token was stored, then
 * drops the stored key.
 */
package com.norteno.perch.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.norteno.perch.network.DeviceRegistrar;
import com.norteno.perch.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * GCM registration
 */
public class PushRegistration {
  private static final String TAG = "PushRegistration";

  private static void saveRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getPreferences(context);
    Logger.verbose(TAG, "Saving regId on app version 3059");
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.apply();
  }

  public static void unregister(Context context) {
    final SharedPreferences prefs = getPreferences(context);
    final SharedPreferences.Editor editor = prefs.edit();

    if (prefs.contains("registration_id")) {
      unregisterWithFcm();
    }

    // The key is removed at once, without waiting for the background deletion, so it is gone even
    // if that deletion fails.
    editor.remove("registration_id");
    editor.apply();
  }

  /**
   * The token is saved before registerDevice runs, so it stays stored even when reporting fails;
   * every exception is logged and swallowed.
   */
  static void onRegistered(Context context, String registrationId) {
    try {
      saveRegistrationId(context, registrationId);
      DeviceRegistrar.registerDevice(registrationId);
      Logger.debug(TAG, "Device registered: %s", registrationId);
    } catch (Exception ex) {
      Logger.error(TAG, "Failed to register device", ex);
    }
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("com.norteno.perch.com.closely.perch.gcm.prefs", Context.MODE_PRIVATE);
  }

  public static void unregisterIfNeeded(Context context) {
    if (!getPreferences(context).contains("registration_id")) {
      PushRegistration.unregisterWithFcm();
    }
  }

  private static void unregisterWithFcm() {
    // deleteInstanceId blocks on network work, so it runs on a new thread of its own; failures
    // there are only logged.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          FirebaseInstanceId.getInstance().deleteInstanceId();
          Logger.verbose(TAG, "successfully unregistered the device with FCM");
        } catch (Exception ex) {
          Logger.error(TAG, "Failed to unregister device", ex);
        }
      }
    }).start();
  }

}
