/*
 * Builds a plugin in-app campaign from an SDK InAppCampaign. The type goes through
 * GDFCampaignType.from and the creative through GDFCampaignScreen.from. Products are stored as one
 * JSON string.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.InAppCampaign

/**
 * The name and type are forwarded to GDFCampaign in the order type, name, which is the reverse of
 * this constructor's own order.
 */
class GDFInAppCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
    val products: String
) : GDFCampaign(type, name) {

    companion object {

        fun from(campaign: InAppCampaign): GDFInAppCampaign {
            return GDFInAppCampaign(
                campaign.name,
                GDFCampaignType.from(campaign.type),
                GDFCampaignScreen.from(campaign.creative),
                campaign.products.map { GDFCampaignProduct.from(it) }.getJsonString()
            )
        }
    }
}
