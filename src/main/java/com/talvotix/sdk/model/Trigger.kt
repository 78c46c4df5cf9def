/*
 * Extends Event with a start-display flag and activation limits that Gson fills from JSON keys;
 * each limit stays null when its key is absent.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Trigger : Event() {
    @SerializedName("is_showing")
    var showOnStart = false

    @SerializedName("activation_period")
    var activationPeriodInMinutes: Long? = null

    @SerializedName("activation_session_limit")
    var activationSessionLimit: Int? = null

    @SerializedName("activation_period_limit")
    var activationPeriodLimit: Int? = null

    @SerializedName("activation_daily_limit")
    var activationDailyLimit: Int? = null

    @SerializedName("activation_global_limit")
    var activationGlobalLimit: Int? = null

    /**
     * Nullable despite the false default, so a JSON null leaves it null rather than false.
     */
    @SerializedName("is_priority_launch")
    var isPriorityLaunch: Boolean? = false
}
