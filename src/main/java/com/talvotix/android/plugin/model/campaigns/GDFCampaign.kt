/*
 * Base plugin campaign model holding the type and name that every variant shares, plus a factory
 * that picks the converter for an SDK campaign. Callers holding a general Campaign use
 * GDFCampaign.from, which dispatches on runtime type to the subclass from methods. Any other
 * campaign kind falls back to a plain base instance.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.BannerCampaign
import com.talvotix.sdk.model.BonusCampaign
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.InterstitialCampaign
import com.talvotix.sdk.model.MixedCampaign
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.RewardedVideoCampaign
import com.talvotix.sdk.model.SubscriptionCampaign

open class GDFCampaign(
    val type: GDFCampaignType,
    val name: String
) {
    companion object {
        /**
         * Branches are tested top to bottom and the first matching is check wins, so if one SDK
         * campaign type extends another, the more specific one must stay above it. Unlisted kinds
         * keep only type and name and drop any extra fields.
         */
        fun from(campaign: Campaign): GDFCampaign = when (campaign) {
            is InterstitialCampaign -> GDFInterstitialCampaign.from(campaign)
            is SubscriptionCampaign -> GDFSubscriptionCampaign.from(campaign)
            is RewardedVideoCampaign -> GDFRewardedVideoCampaign.from(campaign)
            is InAppCampaign -> GDFInAppCampaign.from(campaign)
            is PromoCampaign -> GDFPromoCampaign.from(campaign)
            is BannerCampaign -> GDFBannerCampaign.from(campaign)
            is NotificationCampaign -> GDFNotificationCampaign.from(campaign)
            is BonusCampaign -> GDFBonusCampaign.from(campaign)
            is MixedCampaign -> GDFMixedCampaign.from(campaign)
            else -> GDFCampaign(GDFCampaignType.from(campaign.type), campaign.name)
        }
    }
}
