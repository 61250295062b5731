package app.failover;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.c;

import com.elrario.akxlwhxn.a80057ahmh.PackFcmConfig;
import com.elrario.akxlwhxn.a80057ahmh.ShellFcmToken;

import n.k_2;

import v0.p_2;

public final class NotificationBridge {
    public final c activity;
    public final WebView webView;

    public static final class TokenCallback extends w0.f_2 implements p_2 {
        public TokenCallback(Object receiver) {
            super(receiver);
        }

        @Override
        public final Object b(Object obj, Object obj2) {
            String p0 = (String) obj;
            String p1 = (String) obj2;
            ((NotificationBridge) this.c).callJs(p0, p1);
            return o0.e_2.a;
        }
    }

    public NotificationBridge(c activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public final void callJs(String name, String payload) {
        this.webView.evaluateJavascript("if(typeof window." + name + "==='function'){window." + name + "(" + payload + ");}", null);
    }

    public final void sendPermissionResult(boolean granted) {
        callJs("onSaasShellNotificationPermission", "{\"granted\":" + granted + "}");
    }

    @JavascriptInterface
    public final String getNotificationPermissionState() {
        if (!PackFcmConfig.INSTANCE.isEnabled(this.activity)) {
            return "unsupported";
        }
        if (Build.VERSION.SDK_INT < 33) {
            return k_2.a_2.a(new k_2(this.activity).a) ? "granted" : "disabled_in_settings";
        }
        return o.a_2.a(this.activity, "android.permission.POST_NOTIFICATIONS") == 0 ? "granted" : "denied";
    }

    @JavascriptInterface
    public final void openAppNotificationSettings() {
        this.activity.runOnUiThread(new NotificationTask(this, 1));
    }

    @JavascriptInterface
    public final void requestFcmToken() {
        if (!PackFcmConfig.INSTANCE.isEnabled(this.activity)) {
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
        this.activity.runOnUiThread(new NotificationTask(this, 0));
    }
}
