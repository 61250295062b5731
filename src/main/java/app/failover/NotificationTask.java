/*
 * Runs one of two notification actions for NotificationBridge on the thread it is posted to,
 * chosen by action: asking for the notification permission, or opening the app's notification
 * settings.
 */
package app.failover;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.elrario.akxlwhxn.a80057ahmh.PackFcmConfig;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public final class NotificationTask implements Runnable {
    // 0 requests the notification permission, any other value opens the notification settings
    public final int action;
    public final NotificationBridge bridge;

    public NotificationTask(NotificationBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                NotificationBridge notificationBridge = this.bridge;
                // With push disabled in config, the page is told false without being asked.
                if (!PackFcmConfig.INSTANCE.isEnabled(notificationBridge.activity)) {
                    notificationBridge.sendPermissionResult(false);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    notificationBridge.sendPermissionResult(NotificationManagerCompat.from(notificationBridge.activity).areNotificationsEnabled());
                } else if (ContextCompat.checkSelfPermission(notificationBridge.activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    notificationBridge.sendPermissionResult(true);
                } else {
                    // The answer arrives later in the activity's onRequestPermissionsResult with
                    // request code 1002; nothing is sent to the page here.
                    ActivityCompat.requestPermissions(notificationBridge.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
                }
                break;
            default:
                NotificationBridge notificationBridge2 = this.bridge;
                // When push is disabled, no screen opens and the page gets no callback.
                if (PackFcmConfig.INSTANCE.isEnabled(notificationBridge2.activity)) {
                    // Android 8.0 and later can open the app's notification settings page
                    // directly; older versions fall back to the app details screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", notificationBridge2.activity.getPackageName());
                        notificationBridge2.activity.startActivity(intent);
                        break;
                    } else {
                        Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent2.setData(Uri.fromParts("package", notificationBridge2.activity.getPackageName(), null));
                        notificationBridge2.activity.startActivity(intent2);
                        break;
                    }
                }
                break;
        }
    }
}
