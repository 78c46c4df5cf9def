/*
 * Gives each bonus window the counter string that is combined with an event to form its storage
 * key.
 */
package com.talvotix.sdk.counter

internal enum class BonusCounterType : CounterType {
    GLOBAL,
    SESSION,
    DAILY;

    override val key: String
        get() = when (this) {
            GLOBAL -> "global_bonuses"
            SESSION -> "session_bonuses"
            DAILY -> "daily_bonuses"
        }
}
