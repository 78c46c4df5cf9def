/*
 * Tracks clicks per event name. incrementAll and decrementAll change the global, version and
 * session counts together.
 */
package com.talvotix.sdk.counter

internal class ClickCounter(storage: CounterStorage) : Counter<ClickCounterType>(storage) {

    override fun incrementAll(event: String) {
        ClickCounterType.entries.forEach { counter ->
            increment(counter, event)
        }
    }

    override fun decrementAll(event: String) {
        ClickCounterType.entries.forEach { counter ->
            decrement(counter, event)
        }
    }
}
