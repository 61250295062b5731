/*
 * Resolves the launcher activity from the manifest and starts it under Robolectric. The launch
 * Intent's component names the class, which is loaded by reflection. setup runs the activity up to
 * resume, and the cast requires that class to be MainActivity to reach its webView. The URL
 * printed is the last one the WebView loaded.
 */
package com.elrario.akxlwhxn.a80057ahmh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start under Robolectric, the app's host here: launches the manifest's launcher activity and
 *  prints the URL that its WebView loaded. Run by the README's start command, not by `mvn test`. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, and the
        // run then fails at getComponent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        WebView webView = ((MainActivity) Robolectric.buildActivity(activityClass, launch).setup().get()).webView;
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
