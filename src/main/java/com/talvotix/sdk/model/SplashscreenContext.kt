package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Timings of a splashscreen; every field stays null when its key is absent from the JSON.
 */
class SplashscreenContext {
    @SerializedName("min_time")
    var minTime: Double? = null

    @SerializedName("max_time")
    var maxTime: Double? = null

    @SerializedName("time")
    var time: Double? = null

    @SerializedName("timeout")
    var timeout: Double? = null

    @SerializedName("is_forced")
    var isForced: Boolean? = null
}
