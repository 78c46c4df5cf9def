/*
 * Stores integer counters in SharedPreferences under keys of the form event, dot, counter, so
 * event "launch" with counter "daily" lives at "launch.daily". A missing key reads as 0, and
 * resetting writes 0 back rather than removing the key, so reset keys stay in the file.
 */
package com.obnenor.gandalf.counter

import android.content.Context

import com.obnenor.gandalf.core.prefs.BasePrefsStorage

internal class CounterStorage(context: Context) : BasePrefsStorage(context, PREFS_NAME) {

    fun getCounter(event: String, counter: String): Int =
        prefs.getInt(counterKey(event, counter), DEFAULT_COUNTER_VALUE)

    fun setCounter(event: String, counter: String, value: Int) = setCounter(counterKey(event, counter), value)

    fun reset(event: String, counter: String) = reset(counterKey(event, counter))

    /**
     * Sets to 0 every stored key of this counter, that is every key ending in ".counter".
     */
    fun resetAll(counter: String) {
        val allCounters = prefs.all
        // Matching is by suffix alone, so an event name containing dots still matches, e.g. event
        // "a.b" with counter "daily" is stored as "a.b.daily".
        allCounters.forEach { (key, _) ->
            if (key.endsWith(".$counter")) reset(key)
        }
    }

    /**
     * Every write, including each reset, goes through this single apply call.
     */
    private fun setCounter(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    private fun reset(key: String) = setCounter(key, DEFAULT_COUNTER_VALUE)

    private fun counterKey(event: String, counter: String) = "${event}.$counter"

    companion object {
        private const val PREFS_NAME = "gandalf.counter.prefs"
        private const val DEFAULT_COUNTER_VALUE = 0
    }
}
