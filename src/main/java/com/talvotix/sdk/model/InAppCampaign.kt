/*
 * Campaign with one creative and a list of nested campaigns; its product list is rebuilt from the
 * nested campaigns on every read, and a copy keeps the type, info and creative while a null
 * argument keeps the current nested list.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class InAppCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    internal override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {

    /**
     * The card creative is null for any nested campaign without a creative model.
     */
    override val products: List<CampaignInAppProduct>
        get() = nestedCampaigns.map { CampaignInAppProduct(it.productId, it.productContext, it.creativeModel?.getCardCreative(), it.type) }

    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): InAppCampaign {
        return InAppCampaign(type, info, creative, nestedCampaigns ?: this.nestedCampaigns)
    }
}
