/*
 * Campaign carrying only a creative; copyCampaign ignores its nested campaign argument and returns
 * an equal data-class copy.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

data class RateReviewCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative
) : Campaign(), ICampaignWithCreative {
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): RateReviewCampaign {
        return copy()
    }
}
