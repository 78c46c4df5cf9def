/*
 * Holds a banner campaign with its position; copyCampaign ignores the nested list and returns a
 * plain copy.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.BannerPosition

data class BannerCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    val position: BannerPosition
) : Campaign() {
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?) = copy()
}
