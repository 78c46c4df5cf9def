/*
 * Defines the single PERIOD counting scope and its fixed key string.
 */
package com.talvotix.sdk.counter

enum class TempImpressionCounterType : CounterType {
    PERIOD;

    override val key: String
        get() = when (this) {
            PERIOD -> "period_impressions"
        }
}
