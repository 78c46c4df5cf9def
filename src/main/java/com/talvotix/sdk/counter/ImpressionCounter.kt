/*
 * Counts impressions per event. incrementAll and decrementAll act on every ImpressionCounterType
 * entry, so all of its windows move together.
 */
package com.talvotix.sdk.counter

internal class ImpressionCounter(
    storage: CounterStorage,
) : Counter<ImpressionCounterType>(storage) {

    override fun incrementAll(event: String) {
        ImpressionCounterType.entries.forEach { counter ->
            increment(counter, event)
        }
    }

    override fun decrementAll(event: String) {
        ImpressionCounterType.entries.forEach { counter ->
            decrement(counter, event)
        }
    }
}
