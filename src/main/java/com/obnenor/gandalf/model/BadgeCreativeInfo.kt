/*
 * Holds badge display data that Gson fills from JSON, where each field is bound to the JSON name
 * given by its SerializedName.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

internal class BadgeCreativeInfo{

    @SerializedName("tag")
    lateinit var tag : String

    @SerializedName("title")
    var title : String? = null

    @SerializedName("image")
    var image : String? = null

    @SerializedName("text")
    var labelText : String? = null

    @SerializedName("value")
    var attributes: Map<String, Any>? = null

    @SerializedName("is_timer_hidden")
    var isTimerHidden = false

    @SerializedName("last_minutes_timer")
    var lastMinutesTimer: Int? = null
}
