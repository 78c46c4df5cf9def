/*
 * A promo campaign that also carries an ltoContext so it can act as an ILtoCampaign.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

class LtoPromoCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    destination: PromoDestination,
    override val ltoContext: LtoContext
) : PromoCampaign(type, info, creative, destination), ILtoCampaign {
    override val offerName: String
        get() = name

    /**
     * The argument is not used; the copy is rebuilt from the current fields, since a promo holds a
     * destination rather than nested campaigns.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?) = LtoPromoCampaign(type, info, creative, destination, ltoContext)
}
