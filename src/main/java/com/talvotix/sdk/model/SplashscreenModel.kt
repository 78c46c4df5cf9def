/*
 * Gson-mapped splash screen data; the JSON key "customs" fills attributes, and the lateinit type
 * throws if read before it is set.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class SplashscreenModel {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("context")
    var context: SplashscreenContext? = null

    @SerializedName("customs")
    var attributes: Map<String, Any>? = null
}
