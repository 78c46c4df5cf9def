package com.talvotix.android.plugin.model

import com.talvotix.sdk.model.CampaignType

internal fun GDFCampaignType.getMapType() : CampaignType {
	// Used as an expression with no else branch, so every GDFCampaignType value must be listed,
	// and a new value will not compile until it is mapped here.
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
		// Unknown has no matching SDK type and maps to UNSUPPORTED.
		GDFCampaignType.Unknown -> CampaignType.UNSUPPORTED
	}
}
