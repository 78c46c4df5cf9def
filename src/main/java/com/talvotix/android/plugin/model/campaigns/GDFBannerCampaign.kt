/*
 * Wraps an SDK banner campaign in the plugin model. It keeps the shared name and type and adds the
 * banner position, and each field is converted through its own from mapper.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.BannerCampaign

class GDFBannerCampaign(
    name: String,
    type: GDFCampaignType,
    val position: GDFBannerPosition,
) : GDFCampaign(type, name) {

    companion object {
        fun from(campaign: BannerCampaign): GDFBannerCampaign {
            return GDFBannerCampaign(
                campaign.name,
                GDFCampaignType.from(campaign.type),
                GDFBannerPosition.from(campaign.position)
            )
        }
    }
}
