/*
 * A subscription campaign that carries an ltoContext so it can act as an ILtoCampaign, with the
 * campaign name as its offer name.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoSubscriptionCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : SubscriptionCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {

    override val offerName: String
        get() = name

    /**
     * Passing null keeps the existing nested campaigns; the ltoContext is shared with the copy.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?) = LtoSubscriptionCampaign(type, info, creative, nestedCampaigns
            ?: this.nestedCampaigns, ltoContext)
}
