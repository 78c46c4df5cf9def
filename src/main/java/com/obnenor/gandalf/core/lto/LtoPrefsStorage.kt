/*
 * Keeps per-offer activation counts and times in SharedPreferences, each under a key made of a
 * prefix constant, a dot and the offer name, e.g. "counter.summer" for the name "summer". Two
 * counts exist: a lifetime count and a per-period count, which can be zeroed on its own while the
 * lifetime count keeps growing. Any entry never written reads as 0, both for counts and for the
 * millisecond times.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context

import com.obnenor.gandalf.core.prefs.BasePrefsStorage

internal class LtoPrefsStorage(context: Context) : BasePrefsStorage(context, PREFS_NAME) {

    fun getActivationCounter(name: String): Int =
        prefs.getInt("$KEY_COUNTER.$name", 0)

    /**
     * Each call adds 1 to both counts, e.g. lifetime 4 and period 1 become 5 and 2.
     */
    fun incrementActivationCounter(name: String) {
        prefs.edit().putInt("$KEY_COUNTER.$name", getActivationCounter(name) + 1).apply()
        prefs.edit().putInt("$KEY_PERIOD_COUNTER.$name", getActivationPerPeriodCounter(name) + 1).apply()
    }

    fun getActivationPerPeriodCounter(name: String): Int =
        prefs.getInt("$KEY_PERIOD_COUNTER.$name", 0)

    /**
     * Only the per-period count goes back to 0; the lifetime count is kept.
     */
    fun resetActivationPerPeriodCounter(name: String) {
        prefs.edit().putInt("$KEY_PERIOD_COUNTER.$name", 0).apply()
    }

    fun getLastCompletionTime(name: String): Long =
        prefs.getLong("$KEY_COMPLETE_TIME.$name", 0)

    fun setLastCompletionTime(name: String, millis: Long) {
        prefs.edit().putLong("$KEY_COMPLETE_TIME.$name", millis).apply()
    }

    fun getLastActivationTime(name: String): Long =
        prefs.getLong("$KEY_ACTIVATE_TIME.$name", 0)

    fun setLastActivationTime(name: String, millis: Long) {
        prefs.edit().putLong("$KEY_ACTIVATE_TIME.$name", millis).apply()
    }

    companion object {
        private const val PREFS_NAME = "gandalf.lto.prefs"
        private const val KEY_COMPLETE_TIME = "completeTime"
        private const val KEY_ACTIVATE_TIME = "activateTime"
        private const val KEY_COUNTER = "counter"
        private const val KEY_PERIOD_COUNTER = "periodCounter"
    }
}
