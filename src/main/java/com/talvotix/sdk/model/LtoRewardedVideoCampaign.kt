/*
 * A rewarded-video campaign that carries an ltoContext so it can act as an ILtoCampaign, offering
 * both clone and copyCampaign.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoRewardedVideoCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : RewardedVideoCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    override val offerName: String
        get() = name

    /**
     * Unlike clone, this builds a fresh instance, swapping in new nested campaigns unless null is
     * passed.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?) = LtoRewardedVideoCampaign(type, info, creative, nestedCampaigns
            ?: this.nestedCampaigns, ltoContext)
}
