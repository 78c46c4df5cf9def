/*
 * Small Kotlin extensions over Context, PackageManager, AssetManager, View, SharedPreferences and
 * Handler, plus time helpers. The locale-based values read Context.locale and fall back to
 * Locale.US when it is null or empty.
 */
package com.talvotix.sdk.utils.extensions

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.view.View
import androidx.core.os.HandlerCompat
import com.talvotix.sdk.R
import com.talvotix.sdk.utils.Logger
import java.util.Calendar
import java.util.Locale

/**
 * A locale with an empty country, such as plain "en", yields "US".
 */
inline val Context.countryCode: String
    get() = locale?.country?.takeIf { it.isNotEmpty() } ?: Locale.US.country

inline val Context.languageWithRegion: String
    get() = locale?.run { toLanguageTag() }?.takeIf { it.isNotEmpty() } ?: Locale.US.toLanguageTag()

/**
 * Reads the whole asset as text and closes the stream; any failure is logged and gives null.
 */
fun AssetManager.loadStringFromFile(fileName: String): String? = try {
    open(fileName).bufferedReader().use { it.readText() }
} catch (exception: Exception) {
    Logger.logError("Can't load data from file: $fileName", exception)
    null
}

/**
 * Returns an empty list when the package has no launch intent.
 */
fun PackageManager.findLauncherActivities(packageName: String): List<ActivityInfo> = getLaunchIntentForPackage(packageName)
        ?.let { queryIntentActivities(it, 0) }?.map { it.activityInfo }
        ?: emptyList()

inline val Context.versionName: String
    get() = packageManager.getPackageInfo(packageName, 0).versionName

/**
 * From API 24 the first entry of the configuration's locale list is used; older versions read the
 * single locale field.
 */
inline val Context.locale: Locale?
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales[0] else resources.configuration.locale

inline val Context.isTablet: Boolean
    get() = resources.getBoolean(R.bool.isTablet)

inline val Context.screenDensity: Int
    get() = resources.displayMetrics.densityDpi

/**
 * A package that is not found gives false without logging; other errors are logged.
 */
fun Context.isAppInstalled(bundleId: String) = try {
    packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
} catch (exception: Exception) {
    Logger.logError("Can't fetch package info for bundle=$bundleId", exception)
    false
}

fun getCurrentTimeIntervalSeconds() = System.currentTimeMillis().toFloatingSeconds()

/**
 * rawOffset leaves out daylight saving, so a zone at UTC+5:30 gives 19800 on any date.
 */
fun getTimeZoneOffsetInSeconds() = Calendar.getInstance().run { timeZone.rawOffset / 1000 }

/**
 * INVISIBLE also reads as false, and setting false uses GONE.
 */
inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * Commits with apply, which writes to disk asynchronously.
 */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    edit().apply {
        action()
        apply()
    }
}

/**
 * Returns the posted Runnable so the caller can remove it; a non-null token also lets the callback
 * be cancelled by token.
 */
inline fun Handler.postDelayed(delay: Long, token: Any? = null, crossinline action: () -> Unit): Runnable = Runnable {
    action.invoke()
}.also { runnable ->
    if (token != null) {
        HandlerCompat.postDelayed(this, runnable, token, delay)
    } else {
        postDelayed(runnable, delay)
    }
}

/**
 * Converts milliseconds to seconds, so 1500 becomes 1.5.
 */
fun Long.toFloatingSeconds() = this.toDouble().div(1000.0)
