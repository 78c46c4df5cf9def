/*
 * Describes one campaign as parsed from JSON by Gson, with each property bound to its JSON key by
 * @SerializedName. The class has a no-argument constructor, so Gson runs the initializers first.
 * Keys missing from the payload therefore keep those initial values: null for most fields, and an
 * empty list or a fresh ImpressionLimit for the few non-null ones. The targeting, limit and timing
 * fields are plain data here. A small extension at the end converts fractional seconds to
 * milliseconds.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.ActivationPeriod
import kotlin.math.roundToLong

/**
 * A model of campaign
 */
class CampaignModel {

    /**
     * lateinit with no default, so the payload must contain "name"; reading it on an object parsed
     * without that key throws UninitializedPropertyAccessException.
     */
    @SerializedName("name")
    lateinit var name: String
    /**
     * Nullable, unlike events and placements, so callers must tell an absent "triggers" key apart
     * from an empty list.
     */
    @SerializedName("triggers")
    var triggers: List<Trigger>? = null
    /**
     * Defaults to an empty list, so code iterating it need not null-check when the key is absent.
     */
    @SerializedName("events")
    var events: List<Event> = emptyList()
    @SerializedName("spots")
    var spots: List<Spot>? = null
    @SerializedName("placements")
    var placements: List<String> = emptyList()
    @SerializedName("start_at")
    var startsAt: Long? = null
    @SerializedName("end_at")
    var endsAt: Long? = null
    @SerializedName("finished_at")
    var finishAt: Long? = null
    @SerializedName("delay")
    var delayMinutes: Int? = null
    @SerializedName("duration")
    var durationMinutes: Int? = null
    @SerializedName("tag")
    var ltoTag: LtoTag? = null
    @SerializedName("badge")
    var ltoBadge: BadgeCreativeModel? = null
    @SerializedName("activation_period")
    var activationPeriod: ActivationPeriod? = null
    @SerializedName("activation_limit")
    var activationLimit: Int? = null
    @SerializedName("click_limit")
    var clickLimit: Int? = null
    @SerializedName("impression_limit_per_activation")
    var impressionLimitPerActivation: Int? = null
    /**
     * An absent "impression_limit" key leaves a default-constructed ImpressionLimit rather than
     * null.
     */
    @SerializedName("impression_limit")
    var impressionLimit: ImpressionLimit = ImpressionLimit()
    /**
     * Declared val with no setter, so Kotlin code cannot change it; its value can only come from
     * the initializer or from deserialization.
     */
    @SerializedName("nested_campaigns")
    val nestedCampaigns: List<NestedCampaign>? = null
    @SerializedName("app_version")
    var appVersionLimit: VersionLimit? = null
    @SerializedName("timezone")
    var timezone: Timezone? = null
    @SerializedName("social_authorization_status")
    var authorizationStatus: CampaignAuthorizationStatus? = null
    @SerializedName("paying_status")
    var payingStatus: CampaignPayingStatus? = null
    @SerializedName("subscription_status")
    var subscriptionStatus: CampaignSubscriptionStatus? = null
    @SerializedName("inapp_status")
    var inAppStatus: CampaignInAppStatus? = null
    @SerializedName("campaign_type")
    var type: CampaignType? = null
    @SerializedName("include_if_all_purchased")
    var includeIfAllPurchased: List<PurchasedItem>? = null
    @SerializedName("include_if_any_purchased")
    var includeIfAnyPurchased: List<PurchasedItem>? = null
    @SerializedName("exclude_if_all_purchased")
    var excludeIfAllPurchased: List<PurchasedItem>? = null
    @SerializedName("exclude_if_any_purchased")
    var excludeIfAnyPurchased: List<PurchasedItem>? = null
    @SerializedName("include_referrer_ids")
    var includeReferrerIds: List<ReferrerItem>? = null
    @SerializedName("exclude_referrer_ids")
    var excludeReferrerIds: List<ReferrerItem>? = null
    @SerializedName("is_cached")
    var isLtoCached: Boolean? = null
    @SerializedName("info")
    var info: MetaInfo? = null
    @SerializedName("activation_limit_per_day")
    var dailyActivationLimit: Int? = null

    /**
     * These per-scope bonus and rewarded limits are read-only like nestedCampaigns and stay null
     * unless the payload sets them.
     */
    @SerializedName("global_bonus_limit")
    val globalBonusLimit: Int? = null
    @SerializedName("global_rv_limit")
    val globalRewardLimit: Int? = null
    @SerializedName("daily_bonus_limit")
    val dailyBonusLimit: Int? = null
    @SerializedName("daily_rv_limit")
    val dailyRewardLimit: Int? = null
    @SerializedName("session_bonus_limit")
    val sessionBonusLimit: Int? = null
    @SerializedName("session_rv_limit")
    val sessionRewardLimit: Int? = null
    @SerializedName("is_stopped_by_purchase")
    val stopOfferOnPurchase: Boolean? = null
    @SerializedName("is_over_after_watching_rv")
    val stopRewardOfferAfterWatchLimit: Int? = null
    @SerializedName("is_over_after_watching")
    val shouldStopRewardOfferAfterWatch: Boolean? = null
}

/**
 * Scales seconds to milliseconds and rounds to the nearest whole value, e.g. 1.25 becomes 1250;
 * roundToLong throws IllegalArgumentException on NaN.
 */
internal fun Double.toMillis(): Long = (this * 1000).roundToLong()
