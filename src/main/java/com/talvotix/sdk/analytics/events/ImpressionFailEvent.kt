/*
 * Builds the analytics payload for an impression that failed, which Gson writes to JSON under the
 * keys given in each SerializedName annotation. The companion factory copies the campaign,
 * counter, event and creative fields from an Impression. It adds the caller's failure reason and
 * subscription and in-app status strings, and takes the mode and level values from a
 * LevelStateInfo. Each event carries the time it was created, in seconds.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

/**
 * Keep stops the class from being removed when the code is minified, and Gson builds the JSON from
 * its fields by reflection.
 */
@Keep
data class ImpressionFailEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumer") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("reason") val reason: String,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("creative_id") val creativeId: String?,
) : EventModel {

    companion object {
        /**
         * Holds the same text as the JSON key of the reason field.
         */
        const val FAIL_REASON = "reason"

        /**
         * The three string arguments go into the event unchanged. The nullable fields stay null
         * when the impression or level state supplies null.
         */
        fun create(
            impression: Impression,
            reason: String,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo
        ): ImpressionFailEvent {
            // The timestamp is passed with the same function the default uses, so the result is
            // the same as omitting it.
            return ImpressionFailEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                isDefault = impression.isDefaultConfig,
                reason = reason,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                timestamp = getCurrentTimeIntervalSeconds(),
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                creativeId = impression.creativeId
            )
        }
    }
}
