/*
 * Models a bonus campaign whose products are derived from its nested campaigns, while copyCampaign
 * keeps type, info and creative.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class BonusCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    /**
     * Recomputed on each read, one product per nested campaign in order; a null creative model
     * gives a null creative.
     */
    override val products: List<CampaignBonusProduct> get() = nestedCampaigns.map {
        CampaignBonusProduct(
            it.productId,
            it.productContext,
            it.creativeModel?.getCardCreative()
        )
    }

    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?) = BonusCampaign(
        type = type,
        info = info,
        creative = creative,
        nestedCampaigns = nestedCampaigns ?: this.nestedCampaigns
    )
}
