/*
 * Holds one group of temporary impression limits read by Gson from JSON keys. It pairs an optional
 * period in minutes and per-format minimum intervals in seconds with a nullable period limit for
 * each placement type, and lists the product of each purchased item tied to the group.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an instance can be built with no arguments. The limit fields
 * are var and can be replaced after construction, while the id, period, intervals and purchased
 * list stay fixed.
 */
data class TemporaryLimitsGroup(
    @SerializedName("id") val groupId: Long = 0,
    @SerializedName("period") val periodOfLimitsInMinutes: Long? = null,
    @SerializedName("include_if_any_purchased") val includeIfAnyPurchased: List<PurchasedItem> = emptyList(),
    @SerializedName("global_interval") val globalIntervalSeconds: Double? = null,
    @SerializedName("interstitial_interval") val interstitialIntervalSeconds: Double? = null,
    @SerializedName("rv_interstitial_interval") val rewardedInterstitialIntervalSeconds: Double? = null,
    @SerializedName("interstitials_limits") var interstitialLimits: ImpressionPeriodLimit? = null,
    @SerializedName("inapps_limits") var inAppLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_inapps_limits") var ltoInAppLimits: ImpressionPeriodLimit? = null,
    @SerializedName("subscriptions_limits") var subscriptionLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_subscriptions_limits") var ltoSubscriptionLimits: ImpressionPeriodLimit? = null,
    @SerializedName("cross_promos_limits") var crossPromoLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_cross_promos_limits") var ltoCrossPromoLimits: ImpressionPeriodLimit? = null,
    @SerializedName("notifications_limits") var notificationLimits: ImpressionPeriodLimit? = null,
    @SerializedName("externals_limits") var externalLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_externals_limits") var ltoExternalLimits: ImpressionPeriodLimit? = null,
    @SerializedName("rate_and_reviews_limits") var rateReviewLimits: ImpressionPeriodLimit? = null,
    @SerializedName("bonus_limits") var bonusLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_bonus_limits") var ltoBonusLimits: ImpressionPeriodLimit? = null,
) {
    // The result keeps the order and duplicates of includeIfAnyPurchased: items with products "a",
    // "a" and "b" give ["a", "a", "b"], and an empty list gives an empty result.
    fun getIncludedProducts(): List<String> {
        return includeIfAnyPurchased.map { it.product }
    }
}
