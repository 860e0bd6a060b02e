/*
 * Static Android helpers that share plain text through the system chooser, report whether the
 * active network is connected, and test whether any installed app can view a URI.
 */
package com.norteno.perch.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class DeviceUtils {
  public static void showShareSheet(Activity activity, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    // The chooser makes the system ask every time instead of using a default app, and the null
    // title leaves the system's own heading.
    activity.startActivity(Intent.createChooser(intent, null));
  }

  public static boolean isConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service and a missing active network both count as offline.
    NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }

  public static boolean canHandleUri(Context context, Uri uri) {
    return new Intent(Intent.ACTION_VIEW, uri).resolveActivity(context.getPackageManager()) != null;
  }
}
