package com.talvotix.sdk.model

/**
 * MIXED and LTO_MIXED count as ads campaigns; LTO kinds other than rewarded video do not.
 */
internal val CampaignType.isAdsCampaign
    get() = this == CampaignType.INTERSTITIAL || this == CampaignType.BANNER || this == CampaignType.REWARDED_VIDEO ||
        this == CampaignType.LTO_REWARDED_VIDEO ||
        this == CampaignType.MIXED ||
        this == CampaignType.LTO_MIXED

internal val CampaignType.supportNestedAdsCampaigns
    get() = this.nestedCampaignType != null

/**
 * Only rewarded-video and mixed types and their LTO variants have a nested type; others give null.
 */
internal val CampaignType.nestedCampaignType
    get() = when(this) {
        CampaignType.REWARDED_VIDEO, CampaignType.LTO_REWARDED_VIDEO -> "nested_rewarded_video"
        CampaignType.MIXED, CampaignType.LTO_MIXED -> "nested_mixed"
        else -> null
    }

internal val rewardCampaignTypes: Set<CampaignType>
    get() = setOf(
        CampaignType.REWARDED_VIDEO,
        CampaignType.LTO_REWARDED_VIDEO,
        CampaignType.MIXED,
        CampaignType.LTO_MIXED
    )
