/*
 * Tracks impressions for the one PERIOD scope; reset clears that counter for each CampaignType,
 * under an event key built from the campaign type and the period.
 */
package com.talvotix.sdk.counter

import com.talvotix.sdk.model.CampaignType

class TempImpressionCounter(storage: CounterStorage) :
        Counter<TempImpressionCounterType>(storage) {

    override fun incrementAll(event: String) {
        for (type in TempImpressionCounterType.entries) {
            increment(type, event)
        }
    }

    override fun decrementAll(event: String) {
        for (type in TempImpressionCounterType.entries) {
            decrement(type, event)
        }
    }

    fun reset(counter: TempImpressionCounterType, period: Long) {
        for (campaignType in CampaignType.entries) {
            reset(counter, keyCampaignTypePeriodLimit(campaignType, period))
        }
    }
}

/**
 * Joins the campaign type's rawValue and the period with a hyphen, so a rawValue "a" with period
 * 30 gives "a-30"; reset builds its keys this way.
 */
fun keyCampaignTypePeriodLimit(campaignType: CampaignType, period: Long) = "${campaignType.rawValue}-$period"
