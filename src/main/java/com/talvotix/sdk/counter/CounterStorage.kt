/*
 * Stores Int counters in a preferences file, "sdk.counter.prefs" by default, under a key that
 * counterKey builds from an event and a counter string. Subclasses may override counterKey to
 * change the layout. Every read, write and single removal goes through counterKey, but resetAll
 * matches raw keys instead.
 */
package com.talvotix.sdk.counter

import android.content.Context
import com.talvotix.sdk.core.prefs.BasePrefsStorage

open class CounterStorage(
    context: Context,
    fileName: String = PREFS_NAME,
) : BasePrefsStorage(
    context = context,
    prefsName = fileName,
) {
    companion object {
        private const val DEFAULT_COUNTER_VALUE = 0
        private const val PREFS_NAME = "counter.prefs"
    }

    fun getCounter(event: String, counter: String): Int {
        return prefs.getInt(counterKey(event, counter), DEFAULT_COUNTER_VALUE)
    }

    fun setCounter(event: String, counter: String, value: Int) {
        setCounter(counterKey(event, counter), value)
    }

    fun reset(event: String, counter: String) {
        prefs.edit().remove(counterKey(event, counter)).apply()
    }

    /**
     * Matches by substring on every stored key. So resetAll("session_clicks") removes
     * "a.session_clicks", "b.session_clicks" and any other key that contains that text, whatever
     * its layout.
     */
    fun resetAll(counter: String) {
        // Collects all removals in one editor and applies them once.
        val editor = prefs.edit()
        prefs.all.forEach { entry ->
            if (entry.key.contains(counter)) {
                editor.remove(entry.key)
            }
        }
        editor.apply()
    }

    private fun setCounter(key: String, value: Int) {
        prefs.edit()
            .putInt(key, value)
            .apply()
    }

    /**
     * The default layout puts the event first, so "open" and "global_clicks" give
     * "open.global_clicks".
     */
    protected open fun counterKey(event: String, counter: String): String {
        return "$event.$counter"
    }
}
