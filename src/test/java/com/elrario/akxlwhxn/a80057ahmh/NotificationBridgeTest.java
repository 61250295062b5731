/*
 * Tests the JavaScript bridge that MainActivity registers on its WebView as SaasShell, and the
 * prompt flow of NotifyPermissionPromptHelper, with a new Shell in each test. Bridge calls answer
 * by evaluating a window callback, so the tests read shell.lastScript. Permission requests are
 * read from the activity's shadow by request code: 1002 for the bridge and 1001 for the prompt
 * flow. The PromptFlowOff shadow turns the prompt flag off for one test, to show the launch
 * request that is used instead.
 */
package com.elrario.akxlwhxn.a80057ahmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.failover.NotificationBridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest {
    private static final String[] POST_NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    private static NotificationBridge bridge(Shell shell) {
        // Fetches the very object the activity added under the name SaasShell, so the calls run
        // the app's bridge code.
        return (NotificationBridge) shadowOf(shell.activity.webView).getJavascriptInterface("SaasShell");
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    }

    @Test
    public void permissionStateFollowsTheGrant() {
        Shell shell = new Shell();
        // Before any grant, the bridge reports denied.
        assertEquals("denied", bridge(shell).getNotificationPermissionState());
        grant();
        assertEquals("granted", bridge(shell).getNotificationPermissionState());
    }

    @Test
    public void permissionRequestIsAnsweredAtOnceWhenGranted() {
        grant();
        Shell shell = new Shell();
        bridge(shell).requestNotificationPermission();
        // When the permission is already held, the answer comes at once as granted true, with no
        // system request.
        assertTrue(shell.lastScript().contains("window.onSaasShellNotificationPermission({\"granted\":true});"));
    }

    @Test
    public void permissionRequestIsAnsweredAfterTheSystemRequest() {
        Shell shell = new Shell();
        bridge(shell).requestNotificationPermission();
        // Without the permission, the bridge starts a system request with code 1002. The answer
        // reaches the page only after the activity receives the result.
        assertEquals(1002, shadowOf(shell.activity).getLastRequestedPermission().requestCode);
        shell.activity.onRequestPermissionsResult(1002, POST_NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shell.lastScript().contains("window.onSaasShellNotificationPermission({\"granted\":false});"));
    }

    @Test
    public void settingsOpenOnTheAppsNotificationScreen() {
        Shell shell = new Shell();
        bridge(shell).openAppNotificationSettings();
        Intent intent = shadowOf(shell.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        // The settings Intent carries the app's own package in the APP_PACKAGE extra, so the
        // system opens this app's notification screen.
        assertEquals(shell.activity.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void fcmTokenReachesThePageAndStaysTheSame() {
        Shell shell = new Shell();
        String first = requestToken(shell);
        assertTrue(first.length() > 0);
        // The second request gives the same token, because the FirebaseMessaging here keeps the
        // token once issued.
        assertEquals(first, requestToken(shell));
    }

    private static String requestToken(Shell shell) {
        bridge(shell).requestFcmToken();
        // The token task completes through main-thread posts, so the looper must be idled before
        // the script exists.
        shadowOf(Looper.getMainLooper()).idle();
        Matcher matcher = Pattern.compile("window\\.onSaasShellFcmToken\\(\\{\"success\":true,\"token\":\"([^\"]+)\"\\}\\)")
                .matcher(shell.lastScript());
        // The script text is the failure message, so a mismatch shows what was evaluated.
        assertTrue(shell.lastScript(), matcher.find());
        return matcher.group(1);
    }

    @Test
    public void promptOnResumeAsksAgainAfterStopUnlessDenied() {
        Shell shell = new Shell();
        // With the prompt flow on, launch shows the dialog and requests nothing until Allow is
        // pressed.
        assertNull(shadowOf(shell.activity).getLastRequestedPermission());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1001, shadowOf(shell.activity).getLastRequestedPermission().requestCode);

        // A full stop and restart with no stored denial lets the prompt show again, as a new
        // dialog.
        shell.controller.pause().stop().restart().start().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);

        // The activity passes this denial on and it is stored. The next stop therefore keeps the
        // prompt shown-once, and no new dialog appears.
        shell.activity.onRequestPermissionsResult(1001, POST_NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        shell.controller.pause().stop().restart().start().resume();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = PromptFlowOff.class)
    public void launchAsksForThePermissionWhenThePromptFlowIsOff() {
        Shell shell = new Shell();
        // With the flow off, launch requests the permission with code 1001 straight away and shows
        // no dialog.
        assertEquals(1001, shadowOf(shell.activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The pack's resources with pack_notify_prompt_enabled set to false. */
    @Implements(Resources.class)
    public static class PromptFlowOff extends ShadowResources {
        @RealObject
        private Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Returns false for the prompt flag and calls the real Resources.getBoolean for every
            // other id. @Direct bypasses this shadow, so the call does not loop back here.
            return id != R.bool.pack_notify_prompt_enabled && reflector(DirectResources.class, resources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface DirectResources {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
