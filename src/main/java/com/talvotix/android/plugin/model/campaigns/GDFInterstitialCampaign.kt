/*
 * Builds a plugin interstitial campaign from an SDK InterstitialCampaign. The name is copied
 * directly, the type goes through GDFCampaignType.from, and the splash goes through
 * GDFSplashscreen.from.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.sdk.model.InterstitialCampaign

/**
 * As with the in-app campaign, the name and type are handed to the GDFCampaign base in the reverse
 * order.
 */
class GDFInterstitialCampaign(
    name: String,
    type: GDFCampaignType,
    val splashscreen: GDFSplashscreen
) : GDFCampaign(type, name) {

    companion object {

        fun from(campaign: InterstitialCampaign): GDFInterstitialCampaign {
            return GDFInterstitialCampaign(
                campaign.name,
                GDFCampaignType.from(campaign.type),
                GDFSplashscreen.from(campaign.splash)
            )
        }
    }
}
