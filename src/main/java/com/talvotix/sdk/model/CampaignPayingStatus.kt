/*
 * Audience filter based on whether the user has paid: each constant maps to its JSON string
 * through Gson, and isCorresponded checks a user's subscription and in-app state against that
 * constant.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState

enum class CampaignPayingStatus {

    @SerializedName("all_users")
    ALL_USERS,

    @SerializedName("free")
    FREE_USERS,

    @SerializedName("paying")
    PAYING_USERS;

    @Suppress("ComplexCondition")
    fun isCorresponded(
        subsStatus: SubscriptionState,
        inAppStatus: InAppStatus
    ): Boolean {
        // Either signal is enough to count as paying. For example, no in-app purchase plus a paid
        // subscription matches PAYING_USERS and fails FREE_USERS, while ALL_USERS matches
        // regardless.
        val purchased = (inAppStatus == InAppStatus.PURCHASED) || subsStatus.isPaid()
        return when {
            this == ALL_USERS -> true
            this == PAYING_USERS && purchased -> true
            this == FREE_USERS && !purchased -> true
            else -> false
        }
    }
}
