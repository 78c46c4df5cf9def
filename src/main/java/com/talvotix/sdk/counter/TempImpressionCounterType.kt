package com.talvotix.sdk.counter

/**
 * Single PERIOD scope; separation by period comes from keyCampaignTypePeriodLimit keys.
 */
enum class TempImpressionCounterType : CounterType {
    PERIOD;

    override fun getKey(): String {
        return when (this) {
            PERIOD -> "period_impressions"
        }
    }
}
