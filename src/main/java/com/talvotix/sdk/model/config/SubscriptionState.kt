/*
 * Subscription states with their string forms; fromValue ignores case and falls back to INACTIVE.
 */
package com.talvotix.sdk.model.config

enum class SubscriptionState(val stringValue: String) {
    INACTIVE(stringValue = "free"),
    ACTIVE_TRIAL(stringValue = "trial"),
    ACTIVE_PAID(stringValue = "paid"),
    EXPIRED_TRIAL(stringValue = "trial_cancelled"),
    EXPIRED_PAID(stringValue = "paid_cancelled"),
    ;

    /**
     * Active means a current trial or paid plan. isPaid also counts an expired paid plan, and no
     * trial state is ever paid.
     */
    fun isActive(): Boolean = this == ACTIVE_TRIAL || this == ACTIVE_PAID
    fun isPaid(): Boolean = this == ACTIVE_PAID || this == EXPIRED_PAID

    companion object {
        fun fromValue(value: String): SubscriptionState {
            return entries.firstOrNull { it.stringValue.equals(value, ignoreCase = true) }
                ?: INACTIVE
        }
    }
}
