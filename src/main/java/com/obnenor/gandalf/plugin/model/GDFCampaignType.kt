/*
 * Translates campaign types between the SDK's CampaignType and a plugin enum that carries fixed
 * integer codes. There are three conversions: from(Int) turns an integer code into a constant,
 * from(CampaignType) turns an SDK type into a constant, and mapType turns a constant back into an
 * SDK type. Any input with no match falls to Unknown, code -1. The codes are not contiguous, since
 * no constant uses 1.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * Each value is the code that from(Int) matches against. Codes must stay unique, because find
 * returns the first matching constant in declaration order.
 */
enum class GDFCampaignType(val value: Int) {
    Subscription(0),
    Interstitial(2),
    RateReview(3),
    External(4),
    CrossPromo(5),
    Notification(6),
    RewardedVideo(7),
    Banner(8),
    InApp(9),
    LtoInApp(10),
    LtoSubscription(11),
    LtoExternal(12),
    LtoCrossPromo(13),
    LtoRewardedVideo(14),
    /**
     * Unknown is the fallback for both from overloads, and from(-1) also returns it directly.
     */
    Unknown(-1);

    companion object {

        /**
         * Scans every constant in turn. For example, from(4) gives External, while from(1) or
         * from(99) gives Unknown.
         */
        fun from(value: Int) = values().find { it.value == value } ?: Unknown

        /**
         * Any CampaignType not listed here, UNSUPPORTED included, becomes Unknown.
         */
        fun from(type: CampaignType) = when (type) {
            CampaignType.SUBSCRIPTION -> Subscription
            CampaignType.LTO_SUBSCRIPTION -> LtoSubscription
            CampaignType.INTERSTITIAL -> Interstitial
            CampaignType.RATE_REVIEW -> RateReview
            CampaignType.EXTERNAL -> External
            CampaignType.LTO_EXTERNAL -> LtoExternal
            CampaignType.CROSS_PROMO -> CrossPromo
            CampaignType.LTO_CROSS_PROMO -> LtoCrossPromo
            CampaignType.REWARDED_VIDEO -> RewardedVideo
            CampaignType.LTO_REWARDED_VIDEO -> LtoRewardedVideo
            CampaignType.BANNER -> Banner
            CampaignType.INAPP -> InApp
            CampaignType.LTO_INAPP -> LtoInApp
            CampaignType.NOTIFICATION -> Notification
            else -> Unknown
        }

    }
}

/**
 * Inverse of from(CampaignType). Because the when covers every constant without an else, adding a
 * constant requires a new branch here. Unknown maps to UNSUPPORTED, which from(CampaignType) turns
 * back into Unknown.
 */
val GDFCampaignType.mapType get() = when (this) {
    GDFCampaignType.Subscription -> CampaignType.SUBSCRIPTION
    GDFCampaignType.Interstitial -> CampaignType.INTERSTITIAL
    GDFCampaignType.RateReview -> CampaignType.RATE_REVIEW
    GDFCampaignType.External -> CampaignType.EXTERNAL
    GDFCampaignType.CrossPromo -> CampaignType.CROSS_PROMO
    GDFCampaignType.RewardedVideo -> CampaignType.REWARDED_VIDEO
    GDFCampaignType.Banner -> CampaignType.BANNER
    GDFCampaignType.InApp -> CampaignType.INAPP
    GDFCampaignType.Notification -> CampaignType.NOTIFICATION
    GDFCampaignType.LtoInApp -> CampaignType.LTO_INAPP
    GDFCampaignType.LtoSubscription -> CampaignType.LTO_SUBSCRIPTION
    GDFCampaignType.LtoExternal -> CampaignType.LTO_EXTERNAL
    GDFCampaignType.LtoCrossPromo -> CampaignType.LTO_CROSS_PROMO
    GDFCampaignType.LtoRewardedVideo -> CampaignType.LTO_REWARDED_VIDEO
    GDFCampaignType.Unknown -> CampaignType.UNSUPPORTED
}
