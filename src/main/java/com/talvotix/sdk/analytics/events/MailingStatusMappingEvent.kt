/*
 * Payload for an analytics event that carries an email address, written by Gson with a creation
 * timestamp in seconds.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

@Keep
data class MailingStatusMappingEvent(
    @SerializedName("email") val email: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds()
) : EventModel
