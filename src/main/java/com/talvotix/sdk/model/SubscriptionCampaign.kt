/*
 * Models a subscription campaign whose products are mapped one-to-one from its nested campaigns,
 * with no count carried.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

/**
 * A subscription campaign.
 */
open class SubscriptionCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    internal override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {

    override val products: List<CampaignSubscriptionProduct>
        get() =
            nestedCampaigns.map {
                // A null creative model yields a null card creative.
                CampaignSubscriptionProduct(it.productId, it.productContext, it.creativeModel?.getCardCreative())
            }

    /**
     * Passing null keeps the current nested campaigns, and type, info and creative are always
     * reused.
     */
    internal override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): SubscriptionCampaign =
        SubscriptionCampaign(type, info, creative, nestedCampaigns ?: this.nestedCampaigns)
}
