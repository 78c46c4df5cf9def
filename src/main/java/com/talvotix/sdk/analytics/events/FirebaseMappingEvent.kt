/*
 * Pairs an app instance id with a timestamp, which defaults to getCurrentTimeIntervalSeconds()
 * evaluated each time an instance is created.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

@Keep
data class FirebaseMappingEvent(
    @SerializedName("app_instance_id") val appInstanceId: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds(),
) : EventModel
