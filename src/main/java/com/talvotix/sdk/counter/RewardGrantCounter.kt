/*
 * Applies one reward event to all three RewardCounterType scopes together, looping over every
 * entry and passing it to the inherited increment or decrement.
 */
package com.talvotix.sdk.counter

class RewardGrantCounter(storage: CounterStorage) :
        Counter<RewardCounterType>(storage) {

    override fun incrementAll(event: String) {
        for (type in RewardCounterType.entries) {
            increment(type, event)
        }
    }

    override fun decrementAll(event: String) {
        for (type in RewardCounterType.entries) {
            decrement(type, event)
        }
    }
}
