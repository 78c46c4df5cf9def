/*
 * Maps an environment name to its backend base URL. An unrecognized name falls back to PROD.
 */
package com.talvotix.sdk.network

import com.talvotix.sdk.utils.Logger

enum class Environment {
    STAGE,
    PROD;

    /** The JVM system property talvotix.server (e.g. http://127.0.0.1:8089), when set, replaces both URLs. */
    val url: String
        get() = System.getProperty("talvotix.server") ?: when(this) {
            STAGE -> "https://staging.backend.example"
            PROD -> "https://api.backend.example"
        }

    companion object {
        /**
         * valueOf needs an exact, case-sensitive match. For example, "STAGE" works, but "stage" or
         * "" is logged and returns PROD.
         */
        fun fromValue(enumStr: String): Environment {
            return try {
                valueOf(enumStr)
            } catch (error: Exception) {
                Logger.logError("Unknown environment value: $enumStr", error)
                PROD
            }
        }
    }
}
