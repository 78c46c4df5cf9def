/*
 * Converts an SDK bonus campaign into the plugin model, turning its creative into a screen and its
 * products into one string field.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.BonusCampaign

class GDFBonusCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
) : GDFCampaign(type, name) {

    companion object {
        /**
         * Each product goes through GDFCampaignProduct.from in list order. The converted list is
         * then passed to getJsonString, so products is held as a single String, not as a list.
         */
        fun from(campaign: BonusCampaign): GDFBonusCampaign {
            return GDFBonusCampaign(
                campaign.name,
                GDFCampaignType.from(campaign.type),
                GDFCampaignScreen.from(campaign.creative),
                campaign.products.map { GDFCampaignProduct.from(it) }.getJsonString()
            )
        }
    }
}
