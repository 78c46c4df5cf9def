/*
 * Persists the session id, open time and last-activity time through the prefs inherited from
 * BasePrefsStorage, under the name session.prefs. Each setter writes asynchronously with apply.
 * Missing values read back as null for the id and 0 for the times.
 */
package com.talvotix.sdk.analytics.session

import android.content.Context

import com.talvotix.sdk.core.prefs.BasePrefsStorage

class SessionPrefsStorage(context: Context) : BasePrefsStorage(context, PREFS_NAME) {

    var sessionId: String?
        get() = prefs.getString(KEY_SESSION_ID, null)
        set(value) {
            // Storing null here is equivalent to removing the key, so the id then reads back as
            // null.
            val editor = prefs.edit()
            editor.putString(KEY_SESSION_ID, value)
            editor.apply()
        }

    var sessionOpenTimeMillis: Long
        get() = prefs.getLong(KEY_SESSION_OPEN_TIME, 0L)
        set(value) {
            val editor = prefs.edit()
            editor.putLong(KEY_SESSION_OPEN_TIME, value)
            editor.apply()
        }

    var sessionLastTimeMillis: Long
        get() = prefs.getLong(KEY_SESSION_LAST_TIME, 0L)
        set(value) {
            val editor = prefs.edit()
            editor.putLong(KEY_SESSION_LAST_TIME, value)
            editor.apply()
        }

    companion object {
        private const val PREFS_NAME = "session.prefs"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_OPEN_TIME = "session_open_time"
        private const val KEY_SESSION_LAST_TIME = "session_last_time"
    }
}
