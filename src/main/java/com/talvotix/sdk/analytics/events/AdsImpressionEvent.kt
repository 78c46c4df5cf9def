/*
 * Builds the flat analytics record for a shown ad impression by merging campaign counters from an
 * Impression, revenue data from one of two ad mediation sources, purchase status strings, level
 * state and a session id. Each companion factory copies the shared Impression, status and level
 * fields the same way and fills only its own network's subset of ad fields, so every other ad
 * field keeps its null default. The SerializedName keys fix the JSON names apart from the Kotlin
 * property names; for example isDefault is written as isDefaultConfig, and productId as
 * product_id. Neither factory passes timestamp, so it is read from the clock each time an event is
 * constructed.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

/**
 * Keep stops code shrinking from removing or renaming this class and its members, so
 * reflection-based Gson serialization still finds the class and its fields in release builds.
 */
@Keep
internal data class AdsImpressionEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("sessionNumber") val sessionNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("product_id") val productId: String?, // Указан явно

    @SerializedName("adUnitId") val adUnitId: String? = null,
    @SerializedName("networkName") val networkName: String? = null,
    @SerializedName("publisherRevenue") val publisherRevenue: Double? = null,
    @SerializedName("precision") val precision: String? = null,
    @SerializedName("instanceId") val instanceId: String? = null,
    @SerializedName("adNetwork") val adNetwork: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName("adUnit") val adUnit: String? = null,
    @SerializedName("revenue") val revenue: Double? = null,
    @SerializedName("ab") val ab: String? = null,
    @SerializedName("auctionId") val auctionId: String? = null,
    @SerializedName("segmentName") val segmentName: String? = null,
    @SerializedName("lifetimeRevenue") val lifetimeRevenue: Double? = null,
    @SerializedName("encryptedCPM") val encryptedCPM: String? = null,
    @SerializedName("impression_id") val impressionId: String?, // Указан явно

    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null,
    @SerializedName("mode") val mode: String?, // Указан явно
    @SerializedName("maxLevel") val maxLevel: Int?, // Указан явно
    @SerializedName("level") val level: Int?, // Указан явно
    @SerializedName("session_id") val sessionId: String?, // Указан явно
    @SerializedName("creative_id") val creativeId: String? // Указан явно
) : EventModel {
    // The two create overloads are chosen at compile time by the static type of adsImpression, so
    // callers must pass the data object of the network that reported the impression.
    companion object {
        /**
         * Maps IronSource data: id goes to instanceId, network to adNetwork and revenue to
         * revenue, while adUnitId, networkName and publisherRevenue stay null. This overload alone
         * sets ab, auctionId, segmentName, lifetimeRevenue and encryptedCPM.
         */
        fun create(
            impression: Impression,
            adsImpression: IronSourceImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ): AdsImpressionEvent {
            // Named arguments let the omitted fields fall back to their defaults; timestamp is
            // left out here, so its default is evaluated at this call.
            return AdsImpressionEvent(
                // Общие поля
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

                // Данные рекламы
                instanceId = adsImpression.id,
                adNetwork = adsImpression.network,
                instanceName = adsImpression.instanceName,
                adUnit = adsImpression.adUnit,
                revenue = adsImpression.revenue,
                precision = adsImpression.precision,
                ab = adsImpression.ab,
                auctionId = adsImpression.auctionId,
                segmentName = adsImpression.segmentName,
                lifetimeRevenue = adsImpression.lifetimeRevenue,
                encryptedCPM = adsImpression.encryptedCPM,
                impressionId = adsImpression.impressionId,

                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,

                //Level state
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId
            )
        }

        /**
         * Maps AppLovin data into a different set of keys: id becomes adUnitId, network becomes
         * networkName and revenue becomes publisherRevenue. instanceId, adNetwork, revenue and the
         * other IronSource-only fields are left null. precision and impressionId are the only ad
         * fields both overloads write. A consumer that totals revenue must therefore read revenue
         * for one network and publisherRevenue for the other.
         */
        fun create(
            impression: Impression,
            adsImpression: ApplovinImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ): AdsImpressionEvent {
            // Apart from the ad fields and the argument order, this mapping matches the other
            // overload field for field. A change to the shared Impression, status, level or
            // session fields has to be made in both places to keep the two event shapes
            // consistent.
            return AdsImpressionEvent(
                // Общие поля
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

                // Данные рекламы
                adUnitId = adsImpression.id,
                networkName = adsImpression.network,
                publisherRevenue = adsImpression.revenue,
                precision = adsImpression.precision,

                subscriptionStatus = subscription,
                inAppStatus = inApp,

                //Level state
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,

                parameters = impression.parameters,
                impressionId = adsImpression.impressionId,
                sessionId = sessionId,
                creativeId = impression.creativeId
            )
        }
    }
}
