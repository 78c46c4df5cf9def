/*
 * Holds impression caps read by Gson; each cap stays null when its JSON key is absent.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class ImpressionLimit {
    @SerializedName(value="session")
    var sessionLimit: Int? = null
    @SerializedName(value="global")
    var globalLimit: Int? = null
    /**
     * Gson accepts either "daily" or "day" as the JSON key.
     */
    @SerializedName(value="daily", alternate=["day"])
    var dailyLimit: Int? = null
    @SerializedName(value="period")
    var periodInMinutes: Long? = null
    @SerializedName(value="period_limit")
    var periodLimit: Int? = null
}
