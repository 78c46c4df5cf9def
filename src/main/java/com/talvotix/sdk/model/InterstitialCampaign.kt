package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Splashscreen

data class InterstitialCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    val splash: Splashscreen
) : Campaign() {

    // Interstitials carry no nested campaigns, so the argument is ignored
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): InterstitialCampaign {
        // A no-argument copy() is shallow, so splash, info and type are shared with the original.
        return this.copy()
    }
}
