/*
 * Models a rewarded video campaign whose products are built from its nested campaigns, one product
 * per nested entry, and which can be cloned or copied with a new nested list.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

/**
 * A rewarded video campaign.
 */
open class RewardedVideoCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    internal override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), Cloneable, ICampaignWithCreative, ICampaignWithProducts {

    public override fun clone(): Any = super.clone()

    override val products: List<CampaignRewardedProduct> get() {
        // A null count becomes 0, and a missing creative model gives a null card creative.
        return nestedCampaigns.map { campaign ->
            CampaignRewardedProduct(campaign.productId, campaign.productContext, campaign.creativeModel?.getCardCreative(), campaign.count ?: 0)
        }
    }

    internal override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): RewardedVideoCampaign =
            RewardedVideoCampaign(type, info, creative, nestedCampaigns ?: this.nestedCampaigns)
}
