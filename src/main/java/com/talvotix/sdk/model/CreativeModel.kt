/*
 * Creative wrapper read by Gson; type is lateinit and throws if read while unset.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class CreativeModel {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("info")
    val info: CreativeInfo? = null

    @SerializedName("background")
    var background: CreativeBackground? = null
}
