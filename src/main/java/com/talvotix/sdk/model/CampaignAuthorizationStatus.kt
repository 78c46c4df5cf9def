/*
 * Maps a campaign's audience setting, read from JSON, onto a check against the user's current
 * authorization status.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.utils.Logger

enum class CampaignAuthorizationStatus {
    @SerializedName("all_users")
    ALL_USERS,

    @SerializedName("unauthorized")
    UNAUTHORIZED,

    @SerializedName("authorized")
    AUTHORIZED,

    UNSUPPORTED;

    /**
     * ALL_USERS matches any status; UNSUPPORTED, the only value without a serialized name, logs an
     * error and matches nothing.
     */
    fun isCorresponded(status: AuthorizationStatus) = when (this) {
        ALL_USERS -> true
        AUTHORIZED -> status == AuthorizationStatus.AUTHORIZED
        UNAUTHORIZED -> status == AuthorizationStatus.UNAUTHORIZED
        UNSUPPORTED -> {
            Logger.logError("Illegal campaign authorization status.")
            false
        }
    }
}
