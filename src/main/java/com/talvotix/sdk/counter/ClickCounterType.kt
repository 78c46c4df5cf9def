/*
 * Names the counter part of each click key, for example "session_clicks" for SESSION.
 */
package com.talvotix.sdk.counter

internal enum class ClickCounterType : CounterType {
    GLOBAL,
    VERSION,
    SESSION;

    override val key: String
        get() = when (this) {
            GLOBAL -> "global_clicks"
            VERSION -> "version_clicks"
            SESSION -> "session_clicks"
        }
}
