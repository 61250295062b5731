/*
 * Asks FirebaseMessaging for the token. On completion it builds a JSON payload and calls back on
 * the UI thread with the page function name onSaasShellFcmToken.
 */
package com.elrario.akxlwhxn.a80057ahmh

import android.app.Activity
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/** Fetches this install's FCM registration token and hands it to the page. */
object ShellFcmToken {
    fun request(activity: Activity, callback: (String, String) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val payload = JSONObject()
            if (task.isSuccessful) {
                payload.put("success", true).put("token", task.result)
            } else {
                // When the exception or its message is null, JSONObject.put with a null value
                // leaves the error key out, so the page gets only success false.
                payload.put("success", false).put("error", task.exception?.message)
            }
            activity.runOnUiThread { callback("onSaasShellFcmToken", payload.toString()) }
        }
    }
}
