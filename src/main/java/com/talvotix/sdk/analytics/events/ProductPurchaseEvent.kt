/*
 * Builds the analytics record sent when a product is bought, joining an impression's counters, the
 * purchased product, subscription and in-app status strings, level state and a session id into one
 * Gson-serializable data class. The companion `create` is the path from those domain objects to
 * the event: it copies each value across, so the event holds only plain values. Several JSON keys
 * differ from the property names (`isDefaultConfig`, `product_id`, `transaction_id`, `session_id`,
 * `creative_id`), so renaming a property does not change the output but editing a
 * `@SerializedName` does.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

@Keep
data class ProductPurchaseEvent(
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
    @SerializedName("product_id") val productId: String,
    @SerializedName("price") val price: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?
) : EventModel {
    companion object {
        const val PURCHASE_INFO = "purchase_info"

        /**
         * Null product price or currency becomes an empty string, so for a product with `price ==
         * null` the JSON holds `"price": ""`. `transactionId` stays nullable and may be null.
         * `timestamp` is not passed, so its default stamps the time in seconds at the moment
         * `create` runs.
         */
        fun create(
            impression: Impression,
            purchase: PurchaseInfo,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ) =
            ProductPurchaseEvent(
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
                productId = purchase.product.productId,
                price = purchase.product.price ?: "",
                currency = purchase.product.currency ?: "",
                transactionId = purchase.transactionId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId,
            )
    }
}
