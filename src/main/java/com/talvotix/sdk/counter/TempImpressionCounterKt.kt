package com.talvotix.sdk.counter

import com.talvotix.sdk.model.CampaignType

/**
 * For example, rawValue "x" and period 3600 give the key "x-3600".
 */
fun keyCampaignTypePeriodLimit(campaignType: CampaignType, period: Long) = "${campaignType.rawValue}-$period"
