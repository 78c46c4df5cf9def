/*
 * Background styling read by Gson; absent keys keep the defaults: no color, not blurred, opacity
 * 100.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class CreativeBackground {
    @SerializedName("color")
    var color: String? = null

    @SerializedName("is_blurred")
    var isBlurred: Boolean = false

    @SerializedName("opacity")
    var opacity: Int = 100
}
