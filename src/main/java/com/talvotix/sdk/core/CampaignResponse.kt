/*
 * Pairs a campaign with the impression source type it came from.
 */
package com.talvotix.sdk.core

import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.ImpressionSource

data class CampaignResponse(
        val campaign: Campaign,
        val sourceType: ImpressionSource.SourceType
)
