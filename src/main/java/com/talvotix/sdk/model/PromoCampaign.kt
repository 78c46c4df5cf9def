/*
 * Campaign carrying a creative and the destination it promotes.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class PromoCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    val destination: PromoDestination
) : Campaign(), ICampaignWithCreative {
    /**
     * The nested campaign argument is ignored; the new instance reuses all four current values.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): PromoCampaign {
        return PromoCampaign(type, info, creative, destination)
    }
}
