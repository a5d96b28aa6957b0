/*
 * The app's one logging entry point: every message goes to logcat under a single tag.
 */
package uk.dravifen.glucose.healthbridge.util

import android.util.Log

object SafeLog {
    private const val TAG = "HealthBridge"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String, error: Throwable) {
        Log.e(TAG, message, error)
    }
}
