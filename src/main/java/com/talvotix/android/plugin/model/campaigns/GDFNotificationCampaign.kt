/*
 * Wraps an SDK NotificationCampaign as a plugin campaign with only a name, a converted type and a
 * screen built from its creative. Unlike the mixed, rewarded video and subscription variants, it
 * holds no product string.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.NotificationCampaign

class GDFNotificationCampaign(
    name: String,
    type: GDFCampaignType,
    val screen: GDFCampaignScreen,
): GDFCampaign(type, name) {
    companion object {
        fun from(campaign: NotificationCampaign): GDFNotificationCampaign {
            return GDFNotificationCampaign(
                name = campaign.name,
                type = GDFCampaignType.from(campaign.type),
                screen = GDFCampaignScreen.from(campaign.creative),
            )
        }
    }
}
