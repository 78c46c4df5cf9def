/*
 * Counts each event name under four windows. incrementAll and decrementAll adjust the global,
 * version, session and daily counts together.
 */
package com.talvotix.sdk.counter

internal class EventCounter(storage: CounterStorage) : Counter<EventCounterType>(storage) {

    override fun incrementAll(event: String) {
        EventCounterType.entries.forEach { counter ->
            increment(counter, event)
        }
    }

    override fun decrementAll(event: String) {
        EventCounterType.entries.forEach { counter ->
            decrement(counter, event)
        }
    }
}
