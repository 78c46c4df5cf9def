/*
 * Defines four impression counting scopes; the key getter gives each entry its own distinct fixed
 * string.
 */
package com.talvotix.sdk.counter

enum class ImpressionCounterType : CounterType {
    GLOBAL, VERSION, SESSION, DAILY;

    override val key: String
        get() = when (this) {
            GLOBAL -> "global_impressions"
            VERSION -> "version_impressions"
            SESSION -> "session_impressions"
            DAILY -> "daily_impressions"
        }
}
