/*
 * Runs a two-step notification permission flow for an activity. maybeShowPromptOnResume shows an
 * explanation dialog, and its Allow button starts the system request with code 1001. The activity
 * must pass its permission results to onRequestPermissionsResult, which stores in the
 * link_pwa_shell preferences whether the user denied. The caller owns the shown-once flag: onShown
 * tells it to set the flag, and after onStop shouldResetPromptShownAfterStop tells it whether to
 * clear it, so a later resume prompts again unless a denial is stored.
 */
package com.elrario.akxlwhxn.a80057ahmh

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for POST_NOTIFICATIONS by a prompt on resume, when the pack's bool resource
 * pack_notify_prompt_enabled turns the flow on, and keeps whether the user denied it.
 */
object NotifyPermissionPromptHelper {
    private const val REQ_POST_NOTIFICATIONS = 1001
    private const val KEY_DENIED = "notify_permission_denied"

    fun isPromptFlowEnabled(context: Context): Boolean =
        context.resources.getBoolean(R.bool.pack_notify_prompt_enabled)

    fun maybeShowPromptOnResume(activity: Activity, shownThisInstance: Boolean, onShown: () -> Unit) {
        // Example: below API 33, or once the permission is granted, needsPermission is false and
        // nothing is shown. The Later button only closes the dialog.
        if (!isPromptFlowEnabled(activity) || shownThisInstance || !needsPermission(activity)) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.notify_prompt_title)
            .setMessage(R.string.notify_prompt_message)
            .setPositiveButton(R.string.notify_prompt_allow) { _, _ ->
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_POST_NOTIFICATIONS
                )
            }
            .setNegativeButton(R.string.notify_prompt_later, null)
            .show()
        onShown()
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQ_POST_NOTIFICATIONS) return
        // An empty grantResults, as from a cancelled request, counts as not denied, so the stored
        // flag is cleared and the prompt can return.
        val denied = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED
        prefs(activity).edit().putBoolean(KEY_DENIED, denied).apply()
    }

    /**
     * After a stored denial this stays false until a later result clears the flag.
     */
    fun shouldResetPromptShownAfterStop(activity: Activity): Boolean =
        isPromptFlowEnabled(activity) && needsPermission(activity) && !prefs(activity).getBoolean(KEY_DENIED, false)

    // POST_NOTIFICATIONS is a runtime permission only from API 33.
    private fun needsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    /**
     * This is the same preferences file that the tests read through Shell.prefs.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE)
}
