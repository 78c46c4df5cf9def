/*
 * Gives the audience a campaign targets, read from JSON through its serialized names, and checks
 * it against the user's SubscriptionState to decide whether the campaign applies.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.Logger

enum class CampaignSubscriptionStatus {
    @SerializedName("all_users")
    ALL_USERS,
    @SerializedName("free_users")
    FREE_USERS,
    @SerializedName("trial")
    TRIAL,
    @SerializedName("paid")
    PAID,
    @SerializedName("trial_or_paid")
    TRIAL_OR_PAID,
    @SerializedName("trial_cancelled")
    TRIAL_CANCELLED,
    @SerializedName("paid_cancelled")
    PAID_CANCELLED,
    @SerializedName("never_subscribed")
    NEVER_SUBSCRIBED,
    /**
     * Has no serialized name and matches no subscription state.
     */
    UNSUPPORTED;

    fun isCorresponded(state: SubscriptionState) = when(this) {
        ALL_USERS -> true
        // FREE_USERS covers every state for which isActive() is false, so expired and
        // never-subscribed users both count.
        FREE_USERS -> !state.isActive()
        PAID -> state == SubscriptionState.ACTIVE_PAID
        TRIAL -> state == SubscriptionState.ACTIVE_TRIAL
        TRIAL_OR_PAID -> state.isActive()
        TRIAL_CANCELLED -> state == SubscriptionState.EXPIRED_TRIAL
        PAID_CANCELLED -> state == SubscriptionState.EXPIRED_PAID
        NEVER_SUBSCRIBED -> state == SubscriptionState.INACTIVE
        // Logs an error and returns false, so such a campaign never matches any state.
        UNSUPPORTED -> {
            Logger.logError("Illegal campaign subscription status.")
            false
        }
    }
}
