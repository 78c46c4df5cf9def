@file:JvmName("ActivationCounterKt")

package com.talvotix.sdk.counter

/**
 * With "sale" and "launch", the key is "sale-launch".
 */
fun keyCampaignWithTrigger(campaignName: String, triggerName: String): String {
    return "$campaignName-$triggerName"
}
