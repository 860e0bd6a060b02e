package com.norteno.perch.linking;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.network.PerchClient;
import com.norteno.perch.util.Logger;
import com.norteno.perch.webclient.WebActivity;

import f.b0;
import f.e_2;
import f.f_2;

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

  private f_2 redirectCallback = new f_2() {
    @Override
    public void a(e_2 call, IOException e) {
      // Give up
      Logger.error(TAG, "Failed to find redirect for %s", e, call.a().g());
      launchWebActivity(null);
    }

    @Override
    public void a(e_2 call, b0 response) {
      Logger.debug(TAG, "Redirect HTTP response %s and %s for %s redirects to %s", response.a("content-type"), response.a("content-encoding"), call.a().g(), response.a("Location"));
      Uri uri = null;
      if (response.c() >= 300 && response.c() <= 399) {
        String location = response.a("Location");
        if (location != null) {
          uri = Uri.parse(location);
        } else {
          Logger.error(TAG, "Failed to find location in redirect for %s", call.a().g());
        }
      } else {
        Logger.error(TAG, "Failed to find redirect for %s", call.a().g());
      }

      launchWebActivity(uri);
    }
  };

  private void launchWebActivity(Uri uri) {
    try {
      Intent intent = WebActivity.createViewIntent(this, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Ignore
    }
  }
}
