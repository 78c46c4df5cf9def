/*
 * Defines three reward counting scopes; the key getter gives each a distinct fixed string.
 */
package com.talvotix.sdk.counter

enum class RewardCounterType : CounterType {
    GLOBAL, SESSION, DAILY;

    override val key: String
        get() = when (this) {
            GLOBAL -> "global_rewards"
            SESSION -> "session_rewards"
            DAILY -> "daily_rewards"
        }
}
