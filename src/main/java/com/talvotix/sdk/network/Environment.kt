package com.talvotix.sdk.network

import com.talvotix.sdk.utils.Logger

enum class Environment {
    STAGE,
    PROD;

    val url: String
        get() = when(this) {
            STAGE -> "https://staging.backend.example"
            PROD -> "https://api.backend.example"
        }

    companion object {
        /**
         * valueOf is case-sensitive, so "prod" or any unknown name is logged and falls back to
         * PROD.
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
