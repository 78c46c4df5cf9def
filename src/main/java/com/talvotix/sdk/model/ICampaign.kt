package com.talvotix.sdk.model

/**
 * Type and info shared by every campaign.
 */
interface ICampaign {
    val type: CampaignType
    val info: CampaignInfo
}
