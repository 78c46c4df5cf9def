/*
 * Carries one session's id with its opening and closing timestamps as an analytics event,
 * serialized by Gson under snake_case JSON keys.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StartEndSessionEvent(
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("opening_timestamp")
    val openTimestamp: Double,
    @SerializedName("closing_timestamp")
    val closeTimestamp: Double,
) : EventModel
