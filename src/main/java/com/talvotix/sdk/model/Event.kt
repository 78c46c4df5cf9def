/*
 * Event rule read by Gson: an id plus optional positioning, params, and display, click, reward and
 * bonus limits per scope. A key that is absent leaves null, which stays distinct from a limit of
 * zero. The reward and bonus limits have private setters, so outside code can only read them.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.EventParam

open class Event {
    // required fields
    @SerializedName("id")
    lateinit var id: String

    // optional fields
    @SerializedName("global")
    var global: Positioning? = null

    @SerializedName("session")
    var session: Positioning? = null

    @SerializedName("app_version")
    var version: Positioning? = null

    @SerializedName("daily")
    var daily: Positioning? = null

    @SerializedName("event_in_session")
    var eventInSession: SessionPositioning? = null

    @SerializedName("params")
    val params: List<EventParam>? = null

    /**
     * Display caps per scope; each is null when the JSON omits its key.
     */
    @SerializedName("global_limit")
    var globalLimit: Int? = null

    @SerializedName("session_limit")
    var sessionLimit: Int? = null

    @SerializedName("daily_limit")
    var dailyLimit: Int? = null

    @SerializedName("period_limit")
    var periodLimit: Int? = null

    /**
     * Window that periodLimit counts over, filled from the period key.
     */
    @SerializedName("period")
    var periodInMinutes: Long? = null

    @SerializedName("global_click_limit")
    var globalClickLimit: Int? = null

    // set only through deserialization
    @SerializedName("global_rv_limit")
    var globalRewardLimit: Int? = null
        /**
         * Gson writes fields by reflection, so this private setter does not block deserialization.
         */
        private set

    @SerializedName("session_rv_limit")
    var sessionRewardLimit: Int? = null
        private set

    @SerializedName("daily_rv_limit")
    var dailyRewardLimit: Int? = null
        private set

    @SerializedName("global_bonus_limit")
    var globalBonusLimit: Int? = null
        private set

    @SerializedName("session_bonus_limit")
    var sessionBonusLimit: Int? = null
        private set

    @SerializedName("daily_bonus_limit")
    var dailyBonusLimit: Int? = null
        private set
}
