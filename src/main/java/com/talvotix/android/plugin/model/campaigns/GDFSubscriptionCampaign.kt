/*
 * Adapts an SDK SubscriptionCampaign into a plugin campaign. Name and converted type go to the
 * base class, the creative becomes a GDFCampaignScreen, and each product passes through
 * GDFCampaignProduct.from before the list is turned into a string.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.SubscriptionCampaign

class GDFSubscriptionCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
): GDFCampaign(type, name) {
    companion object {
        fun from (campaign: SubscriptionCampaign): GDFSubscriptionCampaign {
            // There is a space between from and its parameter list, which is still valid Kotlin.
            // The products string is built even when the list is empty.
            return GDFSubscriptionCampaign(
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
