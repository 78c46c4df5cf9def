/*
 * Reports a set of installed app names as an analytics event, serialized by Gson under the keys
 * apps and timestamp.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

@Keep
data class TrackInstallEvent(
    @SerializedName("apps")
    val installedApps: Set<String>,
    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalSeconds()
) : EventModel
