/*
 * Returns a random UUID for this installation. One is generated and stored in a private
 * preferences file on the first call, or whenever the stored value is missing or empty.
 */
package com.norteno.perch.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class InstallationId {
  public static String getOrCreateInstallId(Context context) {
    String installId = getStoredInstallId(context);
    if (TextUtils.isEmpty(installId)) {
      installId = UUID.randomUUID().toString();
      storeInstallId(context, installId);
    }

    return installId;
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("utils.installation.prefs", Context.MODE_PRIVATE);
  }

  private static String getStoredInstallId(Context context) {
    SharedPreferences preferences = getPreferences(context);
    return preferences.getString("install_id", null);
  }

  private static void storeInstallId(Context context, String id) {
    SharedPreferences preferences = getPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("install_id", id);
    // apply writes to disk asynchronously but updates the in-memory preferences at once, so the
    // next call already reads this id.
    editor.apply();
  }
}
