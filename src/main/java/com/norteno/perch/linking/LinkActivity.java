/*
 * Only the data URI of the launching intent is passed on; its extras and flags are dropped.
 * Calling finish in onCreate keeps the activity from showing.
 */
package com.norteno.perch.linking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards an incoming deep link to {@link LinkService} and closes itself.
 */
public class LinkActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent webServiceIntent = new Intent(this, LinkService.class);
    webServiceIntent.setData(getIntent().getData());
    startService(webServiceIntent);

    finish();
  }
}
