/*
 * Entry point that runs the app without a device. main stores an optional link in a system
 * property and runs the single start test through JUnit, exiting 0 on success and 1 otherwise. The
 * test launches WebActivity from the launcher intent, or from a VIEW intent for the link, and
 * prints the loaded URL and which of the splash, content and error views are visible.
 */
package com.norteno.perch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * The start: runs the app in its host, Robolectric, as the launcher does (or with a VIEW link),
 * and prints what the screen shows. mvn -q test-compile exec:exec [-Dlink=perchapps://HOST/PATH]
 */
@RunWith(Start.AppResources.class)
public class Start {

    public static void main(String[] args) {
        // With no argument the property is empty, and start() then uses the launcher intent.
        System.setProperty("perch.link", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        // JUnitCore.runClasses prints nothing itself, so each failure's stack trace goes to
        // stderr.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String link = System.getProperty("perch.link");
        RunningApp app = link.isEmpty()
                ? RunningApp.launch()
                : new RunningApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("WebActivity loaded " + shadowOf(app.webView).getLastLoadedUrl());
        // shown() idles the main looper before each visibility check.
        System.out.println("splash shown: " + app.shown(R.id.splash));
        System.out.println("content shown: " + app.shown(R.id.pull_to_refresh));
        System.out.println("error shown: " + app.shown(R.id.loading_error));
    }

    /** Runs the app with its own resources, not the tests' overlay of them. */
    public static class AppResources extends RobolectricTestRunner {
        /**
         * Robolectric calls this constructor with the test class.
         */
        public AppResources(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = super.getBuildSystemApiProperties();
            // android_resource_apk points Robolectric at the app's packaged resources in
            // target/perch.ap_.
            properties.setProperty("android_resource_apk", "target/perch.ap_");
            return properties;
        }
    }
}
