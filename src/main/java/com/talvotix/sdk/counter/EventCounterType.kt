/*
 * Maps each event window to its key fragment, for example VERSION to "version_events".
 */
package com.talvotix.sdk.counter

internal enum class EventCounterType : CounterType {
    GLOBAL,
    VERSION,
    SESSION,
    DAILY;

    override val key: String
        get() = when (this) {
            GLOBAL -> "global_events"
            VERSION -> "version_events"
            SESSION -> "session_events"
            DAILY -> "daily_events"
        }
}
