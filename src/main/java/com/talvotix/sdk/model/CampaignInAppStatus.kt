/*
 * Audience filter that Gson reads from snake_case names and checks against a user's purchase
 * status to decide whether a campaign applies.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.utils.Logger

enum class CampaignInAppStatus {
    @SerializedName("all_users")
    ALL_USERS,

    @SerializedName("free_users")
    FREE_USERS,

    @SerializedName("paying_users")
    PAYING_USERS,

    UNSUPPORTED;

    fun isCorresponded(status: InAppStatus): Boolean = when (this) {
        ALL_USERS -> true
        FREE_USERS -> status == InAppStatus.NEVER_PURCHASED
        PAYING_USERS -> status == InAppStatus.PURCHASED
        // Has no serialized name; it logs an error and never matches any status.
        UNSUPPORTED -> {
            Logger.logError("Illegal campaign inapp status.")
            false
        }
    }
}
