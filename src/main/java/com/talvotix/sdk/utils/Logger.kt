/*
 * Writes debug and error messages to Android's log under one fixed tag.
 */
package com.talvotix.sdk.utils

import android.util.Log

object Logger {

    private const val TAG = "[Talvotix]"

    /**
     * Global switch: when false, both methods return before touching the log.
     */
    var isEnabled = true

    fun log(message: String) {
        if (!isEnabled) {
            return
        }

        Log.d(TAG, message)
    }

    fun logError(message: String, e: Throwable? = null) {
        if (!isEnabled) {
            return
        }

        if (e != null) {
            Log.e(TAG, message, e)
        } else {
            Log.e(TAG, message)
        }
    }
}
