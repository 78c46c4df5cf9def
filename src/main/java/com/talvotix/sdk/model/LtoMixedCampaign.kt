/*
 * A mixed campaign that also carries an ltoContext, letting it act as an ILtoCampaign whose offer
 * name is just the campaign name.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoMixedCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : MixedCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {
    override val offerName: String
        get() = name

    /**
     * A null argument keeps the current nested campaigns; ltoContext is always reused.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?) = LtoMixedCampaign(type, info, creative, nestedCampaigns
            ?: this.nestedCampaigns, ltoContext)
}
