/*
 * Sealed base type for all campaign kinds, exposing the CampaignInfo and CampaignType.
 * createFromModel picks a builder extension by the model's type, and a null or UNSUPPORTED type
 * becomes an UnsupportedCampaign.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.*

internal sealed class Campaign (
    override val info: CampaignInfo,
    val type: CampaignType
): ICampaign{

    companion object {
        fun createFromModel(model: CampaignModel): Campaign =
            when(model.type) {
                CampaignType.RATE_REVIEW -> model.getRateReviewCampaign()
                CampaignType.NOTIFICATION -> model.getNotificationCampaign()
                CampaignType.SUBSCRIPTION -> model.getSubscriptionCampaign()
                CampaignType.INTERSTITIAL -> model.getInterstitialCampaign()
                CampaignType.BANNER -> model.getBannerCampaign()
                CampaignType.REWARDED_VIDEO -> model.getRewardedVideoCampaign()
                CampaignType.CROSS_PROMO -> model.getCrossPromoCampaign()
                CampaignType.EXTERNAL -> model.getExternalCampaign()
                CampaignType.INAPP -> model.getInAppCampaign()
                CampaignType.LTO_INAPP -> model.getLtoInAppCampaign()
                CampaignType.LTO_SUBSCRIPTION -> model.getLtoSubscriptionCampaign()
                CampaignType.LTO_EXTERNAL -> model.getLtoExternalCampaign()
                CampaignType.LTO_CROSS_PROMO -> model.getLtoCrossPromoCampaign()
                CampaignType.LTO_REWARDED_VIDEO -> model.getLtoRewardedVideoCampaign()
                CampaignType.UNSUPPORTED, null ->
                    UnsupportedCampaign(CampaignType.UNSUPPORTED, model.getCampaignInfo())
            }
    }

    // Null unless a subclass overrides it. CampaignImpression.childCampaign searches this list.
    internal open val childCampaigns: List<ChildCampaign>? = null

    val name: String
        get() = info.name

}
