/*
 * Tracks bonus grants per event in all three BonusCounterType windows, raising or lowering all of
 * them together.
 */
package com.talvotix.sdk.counter

internal class BonusGrantCounter(
    storage: CounterStorage,
) : Counter<BonusCounterType>(storage) {

    override fun incrementAll(event: String) {
        BonusCounterType.entries.forEach { counter ->
            increment(counter, event)
        }
    }

    override fun decrementAll(event: String) {
        BonusCounterType.entries.forEach { counter ->
            decrement(counter, event)
        }
    }
}
