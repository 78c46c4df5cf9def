/*
 * Describes the host app: its name, its version name from the context, and the orientation its
 * launcher activities declare. Building an instance writes the first installed version and the
 * first launch time into GeneralStorage, but only while those are still unset, so later instances
 * keep the first values. The first-launch getters read that stored millisecond timestamp back,
 * either as a yyyy-MM-dd string or as whole seconds.
 */
package com.talvotix.sdk.model.config

import android.content.Context
import android.content.pm.ActivityInfo
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.utils.extensions.findLauncherActivities
import com.talvotix.sdk.utils.extensions.versionName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Application(
    private val context: Context,
    private val storage: GeneralStorage,
    val name: String
) {
    /**
     * Locale.US keeps the date digits ASCII on every device locale.
     */
    private val dateFormatter by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    val version: String = context.versionName

    init {
        // Initialize the storage record containing information about the first app version install
        if (storage.firstInstalledVersion.isEmpty()) {
            storage.firstInstalledVersion = version
        }

        // Set first launch date if not set yet
        if (storage.firstLaunchDate == 0L) {
            storage.firstLaunchDate = Calendar.getInstance().timeInMillis
        }
    }

    /**
     * Reads the orientation of every launcher activity but uses only the first. Portrait variants
     * map to PORTRAIT and landscape variants to LANDSCAPE. Any other value, such as unspecified or
     * sensor, maps to BOTH. No launcher activity at all gives UNKNOWN.
     */
    fun getSupportedOrientation(): Orientation {
        val packageManager = context.packageManager
        val packageName = context.packageName

        val screenOrientations: MutableList<Int> = mutableListOf()

        // forEach returns Unit, so let ignores its argument and reads the list that forEach filled
        // as a side effect.
        return packageManager.findLauncherActivities(packageName)
            .forEach { screenOrientations.add(it.screenOrientation) }
            .let { _ ->
                screenOrientations.firstOrNull()?.let { screenOrientation ->
                    when (screenOrientation) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                            Orientation.PORTRAIT
                        }
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                            Orientation.LANDSCAPE
                        }
                        else -> Orientation.BOTH
                    }
                } ?: Orientation.UNKNOWN
            }
    }

    /**
     * If the stored date is still zero, the current time is used instead.
     */
    fun getFirstLaunchDate(): String {
        val firstLaunch =
            if (storage.firstLaunchDate == 0L) System.currentTimeMillis() else storage.firstLaunchDate
        return dateFormatter.format(firstLaunch)
    }

    fun getFirstLaunchInSeconds(): Long {
        val firstLaunch =
            if (storage.firstLaunchDate == 0L) System.currentTimeMillis() else storage.firstLaunchDate
        // Integer division drops the milliseconds, so 1999 ms gives 1 s.
        return firstLaunch / 1000L
    }
}
