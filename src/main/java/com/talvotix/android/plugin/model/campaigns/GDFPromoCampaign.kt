/*
 * Converts an SDK PromoCampaign into a plugin campaign. GDFPromoDestination.from translates its
 * destination, and its creative becomes a GDFCampaignScreen.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.PromoCampaign

class GDFPromoCampaign(
    type: GDFCampaignType,
    name: String,
    val destination: GDFPromoDestination,
    val screen: GDFCampaignScreen
): GDFCampaign(type, name) {
    companion object {
        fun from(campaign: PromoCampaign): GDFPromoCampaign {
            // The constructor takes type before name, unlike the sibling campaign classes, so
            // named arguments keep the two from being swapped.
            return GDFPromoCampaign(
                type = GDFCampaignType.from(campaign.type),
                name = campaign.name,
                destination = GDFPromoDestination.from(campaign.destination),
                screen = GDFCampaignScreen.from(campaign.creative)
            )
        }
    }
}
