package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * Each entry carries an integer code. No entry uses 1, and Unknown is -1.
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
    Unknown(-1);

    companion object {

        /**
         * Any code with no matching entry, such as 1 or 99, yields Unknown instead of throwing.
         */
        fun from(value: Int) = values().find { it.value == value } ?: Unknown

        /**
         * CampaignType values without a case, including UNSUPPORTED, become Unknown, so Unknown
         * and UNSUPPORTED map to each other both ways.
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
