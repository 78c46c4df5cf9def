/*
 * Applies one event to all four NestedCounterType scopes together, looping over the entries and
 * passing each change to the inherited increment or decrement.
 */
package com.talvotix.sdk.counter

class NestedCampaignCounter(storage: CounterStorage) :
        Counter<NestedCounterType>(storage) {

    override fun incrementAll(event: String) {
        for (type in NestedCounterType.entries) {
            increment(type, event)
        }
    }

    override fun decrementAll(event: String) {
        for (type in NestedCounterType.entries) {
            decrement(type, event)
        }
    }
}
