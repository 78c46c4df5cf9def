/*
 * Base for preference-backed stores. Each instance opens the private SharedPreferences file
 * "sdk.<prefsName>" and gives subclasses Int and Long get, set, increment and remove helpers.
 * Before opening, init renames an existing "gandalf.<prefsName>" XML file to the new name, so data
 * saved under the legacy name is read from the new file. All writes go through apply.
 */
package com.talvotix.sdk.core.prefs

import android.content.Context
import android.content.SharedPreferences
import java.io.File

abstract class BasePrefsStorage(
    protected val context: Context,
    private val prefsName: String
) {
    companion object {
        private const val DOMAIN = "sdk"
        private const val LEGACY_DOMAIN = "gandalf"
    }

    private val fileName: String = "$DOMAIN.$prefsName"

    protected var prefs: SharedPreferences

    /**
     * The migration has to run before getSharedPreferences; otherwise the file would be opened
     * before it is renamed.
     */
    init {
        migratePrefsFileIfNeeded()
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    private fun migratePrefsFileIfNeeded() {
        val source = getPreferencesFile("$LEGACY_DOMAIN.$prefsName")
        if (source == null || !source.exists()) return
        val destination = getPreferencesFile(fileName)
        destination?.let { source.renameTo(it) }
    }

    /**
     * Returns null only when filesDir has no parent. Otherwise the path is <data
     * dir>/shared_prefs/<name>.xml.
     */
    private fun getPreferencesFile(name: String): File? {
        val dataDir = context.filesDir.parent ?: return null
        return File("$dataDir/shared_prefs/$name.xml")
    }

    protected fun setIntValue(key: String, value: Int) = prefs.edit()
        .putInt(key, value)
        .apply()

    protected fun getIntValue(key: String): Int = prefs.getInt(key, 0)

    /**
     * Reads and then writes. A missing key counts as 0, so the first call stores 1.
     */
    protected fun incrementIntValue(key: String) = setIntValue(key, getIntValue(key) + 1)

    protected fun setLongValue(key: String, value: Long) = prefs.edit()
        .putLong(key, value)
        .apply()

    protected fun getLongValue(key: String): Long = prefs.getLong(key, 0L)

    protected fun resetValue(key: String) = prefs.edit().remove(key).apply()

    /**
     * Clears every key in this file, counters and times alike.
     */
    fun reset() = prefs.edit().clear().apply()
}
