/*
 * Gson reads the impression and interval limits into this class, using the JSON key named on each
 * property. Every property is nullable and starts as null, so a key missing from the JSON leaves
 * that limit unset rather than zero.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Limits {
    /**
     * Intervals are Doubles, so fractional values from the JSON are kept as given.
     */
    @SerializedName("global_interval")
    var globalIntervalSeconds: Double? = null

    @SerializedName("impression_per_session_limit")
    var impressionsPerSession: Int? = null

    @SerializedName("sessions_interval")
    var sessionsInterval: Double? = null

    @SerializedName("inapps_limits")
    var inAppLimits: ImpressionLimit? = null

    @SerializedName("temporary_limits")
    var tempLimits: List<TemporaryLimitsGroup>? = null

    @SerializedName("externals_limits")
    var externalLimits: ImpressionLimit? = null

    @SerializedName("notifications_limits")
    var notificationLimits: ImpressionLimit? = null

    @SerializedName("interstitial_interval")
    var interstitialIntervalSeconds: Double? = null

    @SerializedName("interstitials_limits")
    var interstitialLimits: ImpressionLimit? = null

    @SerializedName("rv_interstitial_interval")
    var rewardedInterstitialIntervalSeconds: Double? = null

    @SerializedName("cross_promos_limits")
    var crossPromoLimits: ImpressionLimit? = null

    /**
     * Each lto_ key is parsed into its own ImpressionLimit, separate from the limit of the same
     * kind without the prefix.
     */
    @SerializedName("lto_inapps_limits")
    var ltoInAppLimits: ImpressionLimit? = null

    @SerializedName("lto_externals_limits")
    var ltoExternalLimits: ImpressionLimit? = null

    @SerializedName("lto_cross_promos_limits")
    var ltoCrossPromoLimits: ImpressionLimit? = null

    @SerializedName("lto_subscriptions_limits")
    var ltoSubscriptionLimits: ImpressionLimit? = null

    @SerializedName("rate_and_reviews_limits")
    var rateReviewLimits: ImpressionLimit? = null

    @SerializedName("subscriptions_limits")
    var subscriptionLimits: ImpressionLimit? = null

}
