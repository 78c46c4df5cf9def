@file:JvmName("NestedCampaignKt")

package com.talvotix.sdk.model

/**
 * Each compile*Limits helper passes one limit kind in the order global, session, daily,
 * activation, matching the NestedLimits constructor; keep that order when adding a kind.
 */
internal fun NestedCampaign.compileRewardLimits(): NestedLimits {
    return NestedLimits(
        globalRewardLimit,
        sessionRewardLimit,
        dailyRewardLimit,
        activationRewardLimit
    )
}

internal fun NestedCampaign.compilePurchaseLimits(): NestedLimits {
    return NestedLimits(
        globalPurchaseLimit,
        sessionPurchaseLimit,
        dailyPurchaseLimit,
        activationPurchaseLimit
    )
}

internal fun NestedCampaign.compileBonusLimits(): NestedLimits {
    return NestedLimits(
        globalBonusLimit,
        sessionBonusLimit,
        dailyBonusLimit,
        activationBonusLimit
    )
}

internal fun NestedCampaign.compileOrdinaryLimits(): NestedLimits {
    return NestedLimits(
        globalOrdinaryLimit,
        sessionOrdinaryLimit,
        dailyOrdinaryLimit,
        activationOrdinaryLimit
    )
}
