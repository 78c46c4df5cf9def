/*
 * Groups a campaign's name, its four status values, its events and placement strings, and the
 * limits that apply to it.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * The generated equals, hashCode and copy cover all thirteen constructor properties.
 */
data class CampaignInfo(
    val name: String,
    val subscriptionStatus: CampaignSubscriptionStatus,
    val inAppStatus: CampaignInAppStatus,
    val authorizationStatus: CampaignAuthorizationStatus,
    val payingStatus: CampaignPayingStatus,
    val events: List<Event>,
    val placements: List<String>,
    val impressionLimit: ImpressionLimit,
    val clickLimit: Int?,
    val purchaseLimits: PurchaseLimits,
    val referrerLimits: ReferrerLimits,
    val rewardGrantLimits: GrantLimits,
    val bonusGrantLimits: GrantLimits
)
