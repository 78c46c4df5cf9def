/*
 * Counts activations per event across four windows. It stores them in LtoPrefsStorage, whose key
 * order yields keys such as "periodCounter.<event>". incrementAll and decrementAll change every
 * ActivationCounterType together.
 */
package com.talvotix.sdk.counter

import com.talvotix.sdk.core.lto.LtoPrefsStorage

internal class ActivationCounter(
    storage: LtoPrefsStorage
) : Counter<ActivationCounterType>(storage) {

    override fun incrementAll(event: String) {
        ActivationCounterType.entries.forEach { counter ->
            increment(counter, event)
        }
    }

    override fun decrementAll(event: String) {
        ActivationCounterType.entries.forEach { counter ->
            decrement(counter, event)
        }
    }
}

/**
 * Joins the two names with a hyphen, so "summer" and "open" give "summer-open".
 */
fun keyCampaignWithTrigger(campaignName: String, triggerName: String): String {
    return "$campaignName-$triggerName"
}
