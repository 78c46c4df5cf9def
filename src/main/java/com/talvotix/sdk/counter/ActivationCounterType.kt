/*
 * Maps each activation window to the counter part of its stored key, for example DAILY to
 * "dailyCounter".
 */
package com.talvotix.sdk.counter

internal enum class ActivationCounterType : CounterType {
    GLOBAL,
    SESSION,
    DAILY,
    PERIOD;

    override val key: String
        get() = when (this) {
            GLOBAL -> "counter"
            SESSION -> "sessionCounter"
            DAILY -> "dailyCounter"
            PERIOD -> "periodCounter"
        }
}
