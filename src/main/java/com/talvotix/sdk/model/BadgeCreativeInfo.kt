package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Content of Badge Creative.
 *
 */
class BadgeCreativeInfo {

    /**
     * Badge tag.
     */
    @SerializedName("tag")
    lateinit var tag: String

    /**
     * Badge title.
     */
    @SerializedName("title")
    var title: String? = null

    /**
     * Badge label text.
     */
    @SerializedName("text")
    var labelText: String? = null

    /**
     * Url of the Image media.
     */
    @SerializedName("image")
    var imageUrl: String? = null

    /**
     * Url of the Lottie media.
     */
    @SerializedName("lottie")
    var lottieUrl: String? = null

    /**
     * Url of the compressed Lottie file.
     */
    @SerializedName("compressed_lottie")
    var compressedLottieUrl: String? = null

    /**
     * Show or hide timer. Set the parameter "true" to hide the timer.
     */
    @SerializedName("is_timer_hidden")
    var isTimerHidden: Boolean = false

    /**
     * The last minute of the countdown
     */
    @SerializedName("last_minutes_timer")
    var lastMinutesTimer: Int? = null

    /**
     * dynamic attributes in form key value
     */
    @SerializedName("value")
    var attributes: Map<String, Any>? = null
}
