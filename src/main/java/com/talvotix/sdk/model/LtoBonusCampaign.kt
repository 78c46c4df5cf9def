/*
 * A bonus campaign that also carries an LtoContext, as ILtoCampaign requires.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoBonusCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : BonusCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {

    /**
     * A null argument keeps the current nested list; the same ltoContext reference is passed to
     * the copy.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): LtoBonusCampaign =
        LtoBonusCampaign(type, info, creative, nestedCampaigns ?: this.nestedCampaigns, ltoContext)

    override val offerName: String
        get() = this.name
}
