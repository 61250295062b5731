/*
 * Gives a per-build on or off switch for FCM, read from resources on every call.
 */
package com.elrario.akxlwhxn.a80057ahmh

import android.content.Context

/** Whether this pack has notifications by FCM, set by the pack's bool resource pack_fcm_enabled. */
object PackFcmConfig {
    fun isEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.pack_fcm_enabled)
}
