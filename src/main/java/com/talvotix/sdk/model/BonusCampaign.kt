package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class BonusCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    private val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    override fun getNestedCampaigns(): List<NestedCampaign> = nestedCampaigns

    /**
     * One product per nested campaign, in the same order.
     */
    override fun getProducts(): List<CampaignBonusProduct> = getNestedCampaigns().map {
        CampaignBonusProduct(
            it.productId,
            it.productContext,
            it.creativeModel?.getCardCreative()
        )
    }

    /**
     * A null list keeps the current nested campaigns; any non-null list, even an empty one,
     * replaces them.
     */
    override fun copyCampaign(list: List<NestedCampaign>?) = BonusCampaign(
        type = type,
        info = info,
        creative = creative,
        nestedCampaigns = list ?: getNestedCampaigns()
    )
}
