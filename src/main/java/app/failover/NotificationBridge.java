/*
 * Exposes notification and push-token calls to the page shown in a WebView, and answers each one
 * by calling a global page function with a JSON literal through callJs. Permission requests and
 * the settings screen run on the UI thread through NotificationTask. A permission result that the
 * activity receives later is forwarded through onNotificationPermissionResult to the same
 * onSaasShellNotificationPermission callback.
 */
package app.failover;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.elrario.akxlwhxn.a80057ahmh.PackFcmConfig;
import com.elrario.akxlwhxn.a80057ahmh.ShellFcmToken;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReference;

public final class NotificationBridge {
    public final AppCompatActivity activity;
    public final WebView webView;

    /**
     * Two-argument function that forwards (name, payload) to callJs on the bridge it wraps, so a
     * token request can answer the page.
     */
    public static final class TokenCallback extends FunctionReference implements Function2 {
        public TokenCallback(Object receiver) {
            super(2, receiver);
        }

        @Override
        public final Object invoke(Object name, Object payload) {
            ((NotificationBridge) this.receiver).callJs((String) name, (String) payload);
            return Unit.INSTANCE;
        }
    }

    public NotificationBridge(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Calls window[name] only if the page defined it as a function, so a page without that handler
     * sees no error. payload is inserted as source text, so it must be a valid JavaScript
     * expression such as {"granted":true}.
     */
    public final void callJs(String name, String payload) {
        this.webView.evaluateJavascript("if(typeof window." + name + "==='function'){window." + name + "(" + payload + ");}", null);
    }

    public final void sendPermissionResult(boolean granted) {
        callJs("onSaasShellNotificationPermission", "{\"granted\":" + granted + "}");
    }

    @JavascriptInterface
    public final String getNotificationPermissionState() {
        // Returns "unsupported" when PackFcmConfig.isEnabled is false. Below Android 13 there is
        // no runtime permission, so the app-level notification switch decides between "granted"
        // and "disabled_in_settings". From Android 13 on, the POST_NOTIFICATIONS grant decides
        // between "granted" and "denied".
        if (!PackFcmConfig.INSTANCE.isEnabled(this.activity)) {
            return "unsupported";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(this.activity).areNotificationsEnabled() ? "granted" : "disabled_in_settings";
        }
        return ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
    }

    @JavascriptInterface
    public final void openAppNotificationSettings() {
        // JavascriptInterface methods are called off the UI thread, so action 1, which opens the
        // settings screen, is posted with runOnUiThread.
        this.activity.runOnUiThread(new NotificationTask(this, 1));
    }

    @JavascriptInterface
    public final void requestFcmToken() {
        if (!PackFcmConfig.INSTANCE.isEnabled(this.activity)) {
            // With push disabled, the page gets a failure payload at once instead of a token.
            callJs("onSaasShellFcmToken", "{\"success\":false,\"error\":\"fcm_disabled\"}");
        } else {
            ShellFcmToken.INSTANCE.request(this.activity, new TokenCallback(this));
        }
    }

    public final void onNotificationPermissionResult(boolean granted) {
        sendPermissionResult(granted);
    }

    @JavascriptInterface
    public final void requestNotificationPermission() {
        // Action 0, the permission check or request, touches the activity, so it too is posted to
        // the UI thread.
        this.activity.runOnUiThread(new NotificationTask(this, 0));
    }
}
