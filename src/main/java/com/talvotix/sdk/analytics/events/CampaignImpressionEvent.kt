/*
 * Builds the analytics record for one campaign impression, which Gson turns into JSON under the
 * keys in the SerializedName annotations. The record joins counters and config from an Impression
 * with subscription and in-app status strings, level progress from a LevelStateInfo and a session
 * id. The create factory gathers these inputs, and the timestamp is filled in when the object is
 * built.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

/**
 * Keep stops shrinking tools from removing or renaming the class, which Gson reads by reflection.
 * Some property names differ from their JSON keys: isDefault is written as isDefaultConfig and
 * productId as product_id. Renaming a property is safe, but changing a SerializedName value
 * changes the output.
 */
@Keep
data class CampaignImpressionEvent(

    @SerializedName("campaignName")
    val campaignName: String,

    @SerializedName("impressionNumber")
    val impressionNumber: Int,

    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,

    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,

    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber: Int,

    @SerializedName("eventName")
    val eventName: String,

    @SerializedName("eventNumber")
    val eventNumber: Int,

    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,

    @SerializedName("sessionNumber")
    val sessionNumber: Int,

    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,

    @SerializedName("product_id")
    val productId: String?,

    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,

    @SerializedName("inAppStatus")
    val inAppStatus: String,

    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalSeconds(),

    /**
     * Custom parameters taken over from the impression.
     */
    @SerializedName("parameters")
    val parameters: Map<String, String>? = null,

    @SerializedName("mode")
    val mode: String?,

    @SerializedName("maxLevel")
    val maxLevel: Int?,

    @SerializedName("level")
    val level: Int?,

    @SerializedName("session_id")
    val sessionId: String?,

    @SerializedName("creative_id")
    val creativeId: String?

) : EventModel {

    companion object {
        /**
         * Copies each field as is, with no checks or conversion. mode, maxLevel and level may be
         * null because they come straight from levelState. parameters shares the impression's map
         * instead of copying it.
         */
        fun create(
            impression: Impression,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ): CampaignImpressionEvent {

            // timestamp is not passed, so its default getCurrentTimeIntervalSeconds() runs here
            // and stamps the event with the time of this call.
            return CampaignImpressionEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                sessionNumber = impression.sessionNumber,
                isDefault = impression.isDefaultConfig,
                productId = impression.productId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId
            )
        }
    }
}
