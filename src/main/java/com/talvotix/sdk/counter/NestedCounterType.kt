/*
 * Defines four nested counting scopes, including ACTIVATION; the key getter returns a distinct
 * fixed string for each entry.
 */
package com.talvotix.sdk.counter

enum class NestedCounterType : CounterType {
    GLOBAL, SESSION, DAILY, ACTIVATION;

    override val key: String
        get() = when (this) {
            GLOBAL -> "global_nested"
            SESSION -> "session_nested"
            DAILY -> "daily_nested"
            ACTIVATION -> "activation_nested"
        }
}
