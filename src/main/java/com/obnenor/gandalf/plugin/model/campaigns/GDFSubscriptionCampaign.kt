/*
 * Converts a SubscriptionCampaign into a plugin-side campaign: its creative becomes a
 * GDFCampaignScreen and its products are serialized into a JSON string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFSubscriptionCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
) : GDFCampaign(type, name) {

    companion object {
        /**
         * The products list is passed to getJsonString as it is, with no per-product mapping step.
         */
        fun from(campaign: SubscriptionCampaign): GDFSubscriptionCampaign {
            return GDFSubscriptionCampaign(
                campaign.name,
                GDFCampaignType.from(campaign.type),
                GDFCampaignScreen.from(campaign.creative),
                getJsonString(campaign.products)
            )
        }
    }
}
