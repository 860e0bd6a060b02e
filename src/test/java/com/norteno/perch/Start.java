package com.norteno.perch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.norteno.perch.webclient.WebActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * The start: runs the app in its host, Robolectric, as the launcher does (or with a VIEW link),
 * and prints what the screen shows. mvn -q test-compile exec:exec [-Dlink=perchapps://HOST/PATH]
 */
@RunWith(Start.AppResources.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("perch.link", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String link = System.getProperty("perch.link");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("WebActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash shown: " + shown(activity, R.id.splash));
        System.out.println("content shown: " + shown(activity, R.id.pull_to_refresh));
        System.out.println("error shown: " + shown(activity, R.id.loading_error));
    }

    private static boolean shown(WebActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the app with its own resources, not the tests' overlay of them. */
    public static class AppResources extends RobolectricTestRunner {
        public AppResources(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = super.getBuildSystemApiProperties();
            properties.setProperty("android_resource_apk", "target/perch.ap_");
            return properties;
        }
    }
}
