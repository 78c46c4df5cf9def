/*
 * Builds a device descriptor from the Android context: a name joining the form factor and the
 * density bucket, such as tablet-xhdpi, plus the OS API level as a string.
 */
package com.talvotix.sdk.model.config

import android.content.Context
import android.util.DisplayMetrics
import com.talvotix.sdk.utils.extensions.screenDensity
import com.talvotix.sdk.utils.extensions.isTablet
import java.util.Locale

class Device(private val context: Context) {
    fun getName(): String {
        return getType() + "-" + getDensity()
    }

    fun getVersion() = "${android.os.Build.VERSION.SDK_INT}"

    /**
     * Thresholds are checked from highest down, so the first one reached wins. For example, 400
     * dpi is below XXHIGH (480) but at least XHIGH (320), giving xhdpi; anything under MEDIUM
     * (160) is ldpi.
     */
    private fun getDensity(): String {
        return when {
            context.screenDensity >= DisplayMetrics.DENSITY_XXXHIGH -> "xxxhdpi"
            context.screenDensity >= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            context.screenDensity >= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            context.screenDensity >= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            context.screenDensity >= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            else -> "ldpi"
        }
    }

    private fun getType(): String =
        if (context.isTablet) "tablet" else "phone"

    /**
     * Gives height over width to three decimals, with Locale.US for a dot separator; 2400/1080
     * gives 2.222.
     */
    private fun getRatio(): String {
        val metrics = context.resources.displayMetrics
        val ratio = metrics.heightPixels.toFloat() / metrics.widthPixels
        return String.format(Locale.US, "%.3f", ratio)
    }
}
