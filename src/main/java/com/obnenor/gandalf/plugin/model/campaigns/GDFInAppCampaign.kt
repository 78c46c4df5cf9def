/*
 * Converts an SDK in-app campaign into the plugin model, passing the name and converted type up to
 * GDFCampaign and keeping the screen and serialized products beside them.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

class GDFInAppCampaign(
        name: String,
        type: GDFCampaignType,
        val screen: GDFCampaignScreen,
        val products: String
) : GDFCampaign(type,name) {

    companion object {

        /**
         * Each product goes through GDFInAppProduct.from, and the whole list is serialized into a
         * single JSON string. An empty product list still produces a JSON array string. Unmapped
         * types become Unknown.
         */
        fun from(campaign: InAppCampaign) : GDFInAppCampaign {
            return GDFInAppCampaign(
                name = campaign.name,
                type = GDFCampaignType.from(campaign.type),
                screen = GDFCampaignScreen.from(campaign.creative),
                products = getJsonString(campaign
                    .products
                    .map { GDFInAppProduct.from(it) }
                )
            )

        }
    }

}
