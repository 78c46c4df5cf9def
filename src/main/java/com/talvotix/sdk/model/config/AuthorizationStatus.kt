/*
 * Maps authorization states to their string forms. fromValue matches ignoring case and returns
 * UNKNOWN for any unrecognized string.
 */
package com.talvotix.sdk.model.config

enum class AuthorizationStatus(val stringValue: String) {
    AUTHORIZED(stringValue = "authorized"),
    UNAUTHORIZED(stringValue = "unauthorized"),
    UNKNOWN(stringValue = "unknown"),
    ;

    companion object {
        fun fromValue(value: String): AuthorizationStatus {
            return entries.firstOrNull { it.stringValue.equals(value, ignoreCase = true) }
                ?: UNKNOWN
        }
    }
}
