/*
 * Holds one custom analytics event tied to a session: its name, optional parameters and a snapshot
 * of subscription status, in-app status, level state and session count. Gson writes each property
 * under the JSON key given in its @SerializedName annotation.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

@Keep
data class CustomSessionEvent(
    @SerializedName("event_name") val eventName: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("custom_params") val params: Map<String, Any>? = null,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds(),
    @SerializedName("subscriptionStatus") val subscriptionStatus: String?,
    @SerializedName("inAppStatus") val inAppStatus: String?,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("sessionNumber") val sessionNumber: Int?
) : EventModel {
    companion object {
        /**
         * Builds the event from domain objects. Both status objects become their stringValue, and
         * mode, maxLevel and level are copied from levelState. The timestamp is left to its
         * default, so it is taken when create runs.
         */
        fun create(
            event: String,
            sessionId: String,
            subscription: SubscriptionState,
            inApp: InAppStatus,
            params: Map<String, Any>?,
            levelState: LevelStateInfo,
            sessionCount: Int
        ) = CustomSessionEvent(
            eventName = event,
            sessionId = sessionId,
            params = params,
            subscriptionStatus = subscription.stringValue,
            inAppStatus = inApp.stringValue,
            mode = levelState.mode,
            maxLevel = levelState.maxLevel,
            level = levelState.level,
            sessionNumber = sessionCount
        )
    }
}
