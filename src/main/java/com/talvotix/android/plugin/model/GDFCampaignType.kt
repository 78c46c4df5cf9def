/*
 * Translates between the integer campaign codes used by the host and the SDK's CampaignType.
 * from(Int) reads host numbers, from(CampaignType) reads SDK campaigns, and getMapType goes back
 * to CampaignType. Unknown stands for anything unmatched in every direction.
 */
package com.talvotix.android.plugin.model

import com.talvotix.sdk.model.CampaignType

enum class GDFCampaignType(val value: Int) {

    /**
     * No entry uses value 1, so from(1) returns Unknown.
     */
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
    Bonus(15),
    LtoBonus(16),
    Mixed(17),
    LtoMixed(18),
    Unknown(-1);

    companion object {

        /**
         * Searches the entries linearly, e.g. 9 gives InApp and 42 gives Unknown.
         */
        fun from(value: Int): GDFCampaignType {
            return GDFCampaignType.values().firstOrNull { it.value == value } ?: Unknown
        }

        /**
         * Any SDK type not listed, including UNSUPPORTED, falls to Unknown.
         */
        fun from(campaignType: CampaignType): GDFCampaignType = when (campaignType) {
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
            CampaignType.BONUS -> Bonus
            CampaignType.LTO_BONUS -> LtoBonus
            CampaignType.MIXED -> Mixed
            CampaignType.LTO_MIXED -> LtoMixed
            else -> Unknown
        }
    }
}

/**
 * The when has no else, so a new entry fails to compile until it gets a branch here. Every entry
 * round-trips through from(CampaignType), with Unknown going to UNSUPPORTED and back.
 */
internal fun GDFCampaignType.getMapType() : CampaignType {
	return when(this) {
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
		GDFCampaignType.Bonus -> CampaignType.BONUS
		GDFCampaignType.LtoBonus -> CampaignType.LTO_BONUS
		GDFCampaignType.Mixed -> CampaignType.MIXED
		GDFCampaignType.LtoMixed -> CampaignType.LTO_MIXED
		GDFCampaignType.Unknown -> CampaignType.UNSUPPORTED
	}
}
