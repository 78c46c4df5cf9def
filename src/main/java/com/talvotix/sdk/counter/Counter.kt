/*
 * Generic per-event counter over a CounterStorage, where a CounterType key plus an event name
 * identifies one stored Int. Every operation reads or writes through the storage and keeps no
 * values of its own. Subclasses decide which types incrementAll and decrementAll cover.
 */
package com.talvotix.sdk.counter

abstract class Counter<T : CounterType>(
    protected val storage: CounterStorage
) {
    abstract fun incrementAll(event: String)
    abstract fun decrementAll(event: String)

    fun increment(counter: T, event: String) {
        val currentValue = getValue(event, counter)
        storage.setCounter(event, counter.key, currentValue + 1)
    }

    /**
     * Floors at 0, so decrementing 0 keeps 0 while 3 becomes 2.
     */
    fun decrement(counter: T, event: String) {
        val currentValue = getValue(event, counter)
        storage.setCounter(event, counter.key, maxOf(0, currentValue - 1))
    }

    fun setValue(event: String, counter: T, value: Int) {
        storage.setCounter(event, counter.key, value)
    }

    /**
     * key is the event name. A counter that was never written reads 0.
     */
    fun getValue(key: String, counterType: T): Int {
        return storage.getCounter(key, counterType.key)
    }

    fun reset(counter: T, event: String) {
        storage.reset(event, counter.key)
    }

    /**
     * Removes this type's count for every event, using the substring match in storage.
     */
    fun resetAll(counter: T) {
        storage.resetAll(counter.key)
    }
}
