/*
 * Adapts an SDK RewardedVideoCampaign the same way as the mixed campaign. Name and type feed the
 * base class, the creative becomes a screen, and the products are converted individually and then
 * joined into one string.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.RewardedVideoCampaign

class GDFRewardedVideoCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
): GDFCampaign(type, name) {
    companion object {
        fun from(campaign: RewardedVideoCampaign): GDFRewardedVideoCampaign {
            // Type is converted through GDFCampaignType.from, and the SDK value is never passed
            // through directly. An empty product list still produces a string.
            return GDFRewardedVideoCampaign(
                name = campaign.name,
                type = GDFCampaignType.from(campaign.type),
                screen = GDFCampaignScreen.from(campaign.creative),
                products = campaign.products
                    .map { GDFCampaignProduct.from(it) }
                    .getJsonString()
            )
        }
    }
}
