package com.talvotix.sdk.core

import com.talvotix.sdk.model.CampaignImpression

/**
 * A campaign impression together with the time it was presented.
 */
data class PresentedCampaignImpression(
    val impression: CampaignImpression,
    val timestamp: Long
)
