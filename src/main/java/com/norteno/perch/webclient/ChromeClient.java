/*
 * Connects WebView prompts to the hosting WebActivity. Requests for a new window and
 * window.close() open and close the provider login window, file inputs launch an image picker, and
 * geolocation prompts go through the runtime location permission. Each picker or permission flow
 * spans two calls. The prompt stores its WebView callback in a field, and the matching result
 * method answers that callback once and clears the field. Request codes 1 and 2 tell the two kinds
 * of result apart.
 */
package com.norteno.perch.webclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Opens and closes the provider login window, picks images for file inputs and answers the
 * page's geolocation prompts
 */
public class ChromeClient extends WebChromeClient {
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_LOCATION = 2;
    private final WebActivity activity;
    private ValueCallback<Uri[]> filePathCallback;
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;

    public ChromeClient(WebActivity activity, WebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning true tells the WebView that the new window will be delivered through
        // resultMsg, which is handed to the activity for that.
        activity.openChildWindow(resultMsg);
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        activity.closeProviderLogin();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_IMAGE);
        return true;
    }

    /**
     * This is not a WebChromeClient callback, so the activity's result has to be passed in here
     * before the pending file input completes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE && filePathCallback != null) {
            // A cancelled pick, a missing result intent or a result with no data URI all send
            // null, which the WebView takes as no file chosen.
            Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // The field is cleared so that each chooser gets exactly one answer and a later result
            // with the same code is ignored.
            filePathCallback = null;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // When the permission is already granted, the origin is allowed at once. The false
            // last argument keeps the WebView from remembering the choice, so it asks again next
            // time.
            callback.invoke(origin, true, false);
        } else {
            geolocationOrigin = origin;
            geolocationCallback = callback;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /**
     * This method must also be called by the activity. It answers the prompt that was stored while
     * the permission request was shown.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION && geolocationCallback != null) {
            // An empty grant array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            geolocationCallback = null;
        }
    }
}
