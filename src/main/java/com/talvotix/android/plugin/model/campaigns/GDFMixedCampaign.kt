/*
 * Adapts an SDK MixedCampaign into a plugin campaign: the name and converted type go to the
 * GDFCampaign base, the creative becomes a GDFCampaignScreen, and the product list is converted
 * item by item and then flattened into a single string.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.MixedCampaign

class GDFMixedCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
): GDFCampaign(type, name) {
    companion object {
        fun from(campaign: MixedCampaign): GDFMixedCampaign {
            // Products are converted one by one with GDFCampaignProduct.from before getJsonString
            // runs, so an empty product list still yields a string.
            return GDFMixedCampaign(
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
