/*
 * Campaign with a creative plus nested campaigns, which it exposes as products; copyCampaign can
 * swap in a new nested list.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class MixedCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    /**
     * Recomputed on each read; nested campaigns for which createFromModel returns null are
     * dropped, so products can be shorter.
     */
    override val products: List<CampaignProduct>
        get() = nestedCampaigns.mapNotNull { CampaignProduct.createFromModel(it) }

    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): MixedCampaign {
        // A null argument keeps the current nested list.
        return MixedCampaign(type, info, creative, nestedCampaigns ?: this.nestedCampaigns)
    }
}
