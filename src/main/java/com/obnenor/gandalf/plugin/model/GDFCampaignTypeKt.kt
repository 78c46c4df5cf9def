@file:JvmName("GDFCampaignTypeKt")

package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * This is the inverse of GDFCampaignType.from(CampaignType). The when has no else branch, so a new
 * GDFCampaignType entry will not compile until it gets a case here.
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
