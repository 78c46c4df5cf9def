/*
 * Wraps a campaign whose type the SDK cannot handle, logging its info whenever an instance is
 * built.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.utils.Logger

data class UnsupportedCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo
) : Campaign() {

    init {
        Logger.log("Unsupported campaign detected (=$info)")
    }

    /**
     * Ignores the nested campaigns and returns a plain copy; copy() runs init again, so the log
     * repeats.
     */
    override fun copyCampaign(nestedCampaigns: List<NestedCampaign>?): UnsupportedCampaign {
        return copy()
    }
}
