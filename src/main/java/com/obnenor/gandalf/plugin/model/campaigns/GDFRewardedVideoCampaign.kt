/*
 * Converts a RewardedVideoCampaign into a plugin-side campaign: its creative becomes a
 * GDFCampaignScreen and its products are serialized into one JSON string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFRewardedVideoCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
) : GDFCampaign(type, name) {

    companion object {
        /**
         * Each product goes through GDFRewardProduct.from before serialization, so the JSON
         * reflects the plugin reward shape.
         */
        fun from(campaign: RewardedVideoCampaign): GDFRewardedVideoCampaign {
            return GDFRewardedVideoCampaign(
                campaign.name,
                GDFCampaignType.from(campaign.type),
                GDFCampaignScreen.from(campaign.creative),
                getJsonString(campaign.products.map { GDFRewardProduct.from(it) })
            )
        }
    }
}
