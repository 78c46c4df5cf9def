/*
 * Base for the SharedPreferences stores: each subclass gets its own private file, named by
 * fileName and opened lazily on first use.
 */
package com.obnenor.gandalf.core.prefs

import android.content.Context
import android.content.SharedPreferences

internal abstract class BasePrefsStorage(
    private val context: Context,
    private val fileName: String
) {

    protected val prefs: SharedPreferences by lazy { context.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    /**
     * Clears every key in this file at once, including all offers or events held there.
     */
    fun reset() {
        prefs.edit().clear().apply()
    }
}
