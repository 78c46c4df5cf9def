/*
 * Wraps one optional count, read by Gson from the JSON key "period".
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

data class ImpressionPeriodLimit(
    @SerializedName(value="period")
    val count: Int? = null
)
