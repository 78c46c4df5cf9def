/*
 * Typed front end over CounterStorage: each counter type supplies its key, and values are stored
 * per event under that key, so one counter type counts separately for each event name.
 */
package com.obnenor.gandalf.counter

internal abstract class Counter<T : CounterType>(
    protected val storage: CounterStorage
) {

    /**
     * Read-then-write: a stored 3 becomes 4, and a pair that was never written starts from 0 and
     * becomes 1.
     */
    fun increment(counter: T, event: String) {
        storage.setCounter(event, counter.key, getValue(event, counter) + 1)
    }

    abstract fun incrementAll(event: String)

    fun setValue(event: String, counter: T, value: Int) {
        storage.setCounter(event, counter.key, value)
    }

    fun getValue(event: String, counter: T): Int {
        return storage.getCounter(event, counter.key)
    }

    fun reset(counter: T, event: String) {
        storage.reset(event, counter.key)
    }

    fun resetAll(counter: T) {
        storage.resetAll(counter.key)
    }
}
