/*
 * Launches MainActivity through Robolectric and gives tests handles on its WebView shadow: the
 * WebViewClient the activity installed, the last loaded URL, the last evaluated script and the
 * private failover object. error and request build the WebResourceRequest and WebResourceError
 * that onReceivedError needs, so a test can report a load failure for any URL and frame.
 */
package com.elrario.akxlwhxn.a80057ahmh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.failover.DomainMirrors;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app does and drives its WebView's callbacks. */
final class Shell {
    /**
     * setup runs create, start, resume and visible, so the activity has already loaded its first
     * URL by the time a Shell exists.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    static SharedPreferences prefs() {
        // This is the file name NotifyPermissionPromptHelper uses, so tests see what the app
        // wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE);
    }

    WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    DomainMirrors failover() throws ReflectiveOperationException {
        // The field is read by reflection under its name, so renaming domainFailover in
        // MainActivity breaks every test that calls this.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("domainFailover");
        field.setAccessible(true);
        return (DomainMirrors) field.get(activity);
    }

    void error(String url, boolean mainFrame) {
        client().onReceivedError(activity.webView, request(url, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                // Always reports a host lookup error, as for a domain that can't be resolved.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        });
    }

    /**
     * Only the URL and the main-frame flag vary. The request is never a redirect, has no gesture,
     * uses GET and sends no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
