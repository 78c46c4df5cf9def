/*
 * Merges the three SDK splash screen kinds into one flat record with a type tag, timing fields, a
 * forced flag and attributes turned into a string. Fields that a kind does not carry are filled
 * with 0.0 or false, so readers must check the type before trusting a timing value.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.sdk.model.internal.LoaderSplash
import com.talvotix.sdk.model.internal.NoSplash
import com.talvotix.sdk.model.internal.PopupSplash
import com.talvotix.sdk.model.internal.Splashscreen

data class GDFSplashscreen(
    val type: GDFSplashscreenType,
    val minTime: Double,
    val maxTime: Double,
    val exactTime: Double,
    val timeout: Double,
    val isForced: Boolean,
    val attributes: String
) {
    companion object {
        fun from(splash: Splashscreen): GDFSplashscreen {
            // The when is exhaustive over NoSplash, PopupSplash and LoaderSplash, so a new subtype
            // breaks compilation here. For example, a PopupSplash with time 3.0 and maxWaitingTime
            // 5.0 becomes minTime 0.0, maxTime 5.0 and exactTime 3.0. A LoaderSplash always gets
            // timeout 0.0 and isForced false.
            return when (splash) {
                is NoSplash -> GDFSplashscreen(
                    type = GDFSplashscreenType.No,
                    minTime = 0.0,
                    maxTime = 0.0,
                    exactTime = 0.0,
                    timeout = splash.timeout,
                    isForced = false,
                    attributes = getJsonString(splash.attributes)
                )
                is PopupSplash -> GDFSplashscreen(
                    type = GDFSplashscreenType.Popup,
                    minTime = 0.0,
                    maxTime = splash.maxWaitingTime,
                    exactTime = splash.time,
                    timeout = splash.timeout,
                    isForced = splash.isForced,
                    attributes = getJsonString(splash.attributes)
                )
                is LoaderSplash -> GDFSplashscreen(
                    type = GDFSplashscreenType.Loader,
                    minTime = splash.minTime,
                    maxTime = splash.maxTime,
                    exactTime = 0.0,
                    timeout = 0.0,
                    isForced = false,
                    attributes = getJsonString(splash.attributes)
                )
            }
        }
    }
}
