/*
 * Immutable holder of nullable interval settings in seconds, an impressions-per-session count, and
 * one FullImpressionLimitsModel for each CampaignType key in the map.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CampaignType

data class FullLimitsModel(
    val globalIntervalSeconds: Double?,
    val interstitialIntervalSeconds: Double?,
    val rewardedInterstitialIntervalSeconds: Double?,
    val impressionsPerSession: Int?,
    val campaignTypeLimits: Map<CampaignType, FullImpressionLimitsModel>
)
