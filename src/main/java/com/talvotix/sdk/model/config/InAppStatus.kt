/*
 * Maps purchase states to their string forms. fromValue ignores case and treats any other string
 * as NEVER_PURCHASED.
 */
package com.talvotix.sdk.model.config

enum class InAppStatus(val stringValue: String) {
    NEVER_PURCHASED(stringValue = "free"),
    PURCHASED(stringValue = "paying");

    companion object {
        fun fromValue(value: String): InAppStatus {
            return entries.firstOrNull { it.stringValue.equals(value, ignoreCase = true) }
                ?: NEVER_PURCHASED
        }
    }
}
