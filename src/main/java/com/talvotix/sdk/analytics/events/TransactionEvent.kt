/*
 * Defines an analytics event that records one bonus transaction together with the impression,
 * product, subscription, in-app and level context around it. The companion factory takes the
 * separate model objects, flattens them into a single flat record and converts enum-like states to
 * strings. Gson serializes the record under the JSON keys fixed by the annotations, which mix
 * snake_case and camelCase names.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds

@Keep
internal data class TransactionEvent(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("transaction_type") val transactionType: String,
    @SerializedName("transaction_source") val transactionSource: String?,
    @SerializedName("bonus_type") val bonusType: String,
    @SerializedName("group") val bonusGroup: String?,
    @SerializedName("bonus_value") val bonusValue: Int,
    @SerializedName("bonus_balance") val bonusBalance: Int,
    @SerializedName("campaignName") val campaignName: String?,
    @SerializedName("impressionNumber") val impressionNumber: Int?,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int?,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int?,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int?,
    @SerializedName("eventName") val eventName: String?,
    @SerializedName("eventNumber") val eventNumber: Int?,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int?,
    @SerializedName("sessionNumber") val sessionNumber: Int?,
    @SerializedName("isDefaultConfig") val isDefault: Boolean?,
    @SerializedName("product_id") val productId: String?,
    @SerializedName("price") val price: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalSeconds(),
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?,
) : EventModel {
    // Callers build events through this factory rather than the constructor, so every event gets
    // its fields from the same source objects.
    companion object {
        /**
         * impression and product are optional: if impression is null, the campaign, counter,
         * eventName, isDefault and creativeId fields are all null, and if product is null,
         * productId, price and currency are null. The transaction, bonus, states, level state,
         * session number and sessionId are always required and copied directly.
         */
        fun create(
            info: Transaction,
            bonus: BonusInfo,
            sessionNumber: Int,
            impression: Impression?,
            product: ProductInfo?,
            subscription: SubscriptionState,
            inApp: InAppStatus,
            levelState: LevelStateInfo,
            sessionId: String
        ): TransactionEvent {
            // timestamp is deliberately omitted here, so its default supplies the creation time.
            // The transaction type and both statuses are stored as their string forms (key and
            // stringValue), not as the model types.
            return TransactionEvent(
                transactionId = info.id,
                transactionType = info.type.key,
                transactionSource = info.source,
                bonusType = bonus.name,
                bonusGroup = bonus.group,
                bonusValue = bonus.quantity,
                bonusBalance = bonus.finalBalance,
                campaignName = impression?.campaignName,
                impressionNumber = impression?.impressionNumber,
                sessionImpressionNumber = impression?.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression?.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression?.campaignTypeSessionImpressionNumber,
                eventName = impression?.eventName,
                eventNumber = impression?.eventNumber,
                sessionEventNumber = impression?.sessionEventNumber,
                sessionNumber = sessionNumber,
                isDefault = impression?.isDefaultConfig,
                productId = product?.productId,
                price = product?.price,
                currency = product?.currency,
                subscriptionStatus = subscription.stringValue,
                inAppStatus = inApp.stringValue,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression?.creativeId,
            )
        }
    }
}
