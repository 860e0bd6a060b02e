/*
 * onHandleIntent runs on the IntentService worker thread. Email links go to
 * PerchClient.fetchAsync, whose callback later opens WebActivity at the redirect target; any other
 * URI opens directly. Every path ends in launchWebActivity, which receives null when no redirect
 * target is found.
 */
package com.norteno.perch.linking;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.network.PerchClient;
import com.norteno.perch.util.Logger;
import com.norteno.perch.webclient.WebActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * Opens deep links in {@link WebActivity}, first resolving the redirect of links that need it.
 */
public class LinkService extends IntentService {

  private static final String TAG = LinkService.class.getSimpleName();

  public LinkService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Uri uri = intent.getData();
    if (PerchApplication.isEmailUrl(uri)) {
      PerchClient.getInstance().fetchAsync(uri, redirectCallback);
    } else {
      launchWebActivity(uri);
    }
  }

  /**
   * Called back on the HTTP client's thread, not the worker thread; both methods end in
   * launchWebActivity, and onFailure passes null.
   */
  private Callback redirectCallback = new Callback() {
    @Override
    public void onFailure(Call call, IOException e) {
      // Give up
      Logger.error(TAG, "Failed to find redirect for %s", e, call.request().url());
      launchWebActivity(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
      Logger.debug(TAG, "Redirect HTTP response %s and %s for %s redirects to %s", response.header("content-type"), response.header("content-encoding"), call.request().url(), response.header("Location"));
      Uri uri = null;
      // Only a 3xx status with a Location header yields a URI. For example, a 302 with Location
      // set opens that target, while a 200, or a 3xx without Location, opens WebActivity with
      // null.
      if (response.code() >= 300 && response.code() <= 399) {
        String location = response.header("Location");
        if (location != null) {
          uri = Uri.parse(location);
        } else {
          Logger.error(TAG, "Failed to find location in redirect for %s", call.request().url());
        }
      } else {
        Logger.error(TAG, "Failed to find redirect for %s", call.request().url());
      }

      launchWebActivity(uri);
    }
  };

  private void launchWebActivity(Uri uri) {
    try {
      Intent intent = WebActivity.createViewIntent(this, uri);
      // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK; a missing
      // WebActivity is silently ignored.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Ignore
    }
  }
}
