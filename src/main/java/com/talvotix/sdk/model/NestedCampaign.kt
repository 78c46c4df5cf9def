/*
 * Models one nested campaign decoded from JSON through Gson's SerializedName keys, and derives
 * limit objects from its raw fields. The JSON carries four parallel groups of caps (global,
 * session, daily, activation), one group per product kind. The limits getter picks a single group
 * by type through the compile extension functions. referrerLimits and purchaseLimits turn the
 * optional filter lists into sets. Each getter builds a new object on every access, so reassigning
 * a var filter field shows up on the next read.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.PromotedApplication
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

data class NestedCampaign(
    @SerializedName("name") val name: String = "",
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("type") val type: ProductType? = null,
    @SerializedName("product_context") val productContext: Map<String, Any> = emptyMap(),

    @SerializedName("count")
    val count: Int? = null,
    @SerializedName("link") val linkUrl: String? = null,
    @SerializedName("creative") val creativeModel: CardCreativeModel? = null,
    @SerializedName("promoted_application") val application: PromotedApplication? = null,

    // Rewarded
    @SerializedName("global_rv_limit") val globalRewardLimit: Int? = null,
    @SerializedName("session_rv_limit") val sessionRewardLimit: Int? = null,
    @SerializedName("daily_rv_limit") val dailyRewardLimit: Int? = null,
    @SerializedName("activation_rv_limit") val activationRewardLimit: Int? = null,
    @SerializedName("is_over_after_watching_rv") val rewardOverAfterWatchLimit: Int? = null,

    // Consumable/Non-Consumable
    @SerializedName("global_purchase") val globalPurchaseLimit: Int? = null,
    @SerializedName("session_purchase") val sessionPurchaseLimit: Int? = null,
    @SerializedName("daily_purchase") val dailyPurchaseLimit: Int? = null,
    @SerializedName("activation_purchase") val activationPurchaseLimit: Int? = null,

    // Bonus
    @SerializedName("global_bonus") val globalBonusLimit: Int? = null,
    @SerializedName("session_bonus") val sessionBonusLimit: Int? = null,
    @SerializedName("daily_bonus") val dailyBonusLimit: Int? = null,
    @SerializedName("activation_bonus") val activationBonusLimit: Int? = null,

    // Ordinary cards
    @SerializedName("global_limit") val globalOrdinaryLimit: Int? = null,
    @SerializedName("session_limit") val sessionOrdinaryLimit: Int? = null,
    @SerializedName("daily_limit") val dailyOrdinaryLimit: Int? = null,
    @SerializedName("activation_limit") val activationOrdinaryLimit: Int? = null,

    // Status, referrer and purchase filters
    @SerializedName("subscription_status") var subscriptionStatus: CampaignSubscriptionStatus? = null,
    @SerializedName("inapp_status") var inappStatus: CampaignInAppStatus? = null,
    @SerializedName("social_authorization_status") var authorizationStatus: CampaignAuthorizationStatus? = null,
    @SerializedName("paying_status") var payingStatus: CampaignPayingStatus? = null,
    @SerializedName("include_referrer_ids") var includeReferrerIds: List<ReferrerItem>? = null,
    @SerializedName("exclude_referrer_ids") var excludeReferrerIds: List<ReferrerItem>? = null,
    @SerializedName("exclude_if_all_purchased") var excludeIfAllPurchased: List<PurchasedItem>? = null,
    @SerializedName("exclude_if_any_purchased") var excludeIfAnyPurchased: List<PurchasedItem>? = null,
    @SerializedName("include_if_all_purchased") var includeIfAllPurchased: List<PurchasedItem>? = null,
    @SerializedName("include_if_any_purchased") var includeIfAnyPurchased: List<PurchasedItem>? = null,
) {
    // A null type, or any ProductType not listed below, falls to else and yields null rather than
    // a NestedLimits with null fields. For example, type REWARDED with only global_rv_limit 5 in
    // the JSON gives NestedLimits(5, null, null, null).
    val limits: NestedLimits?
        get() = when (type) {
            ProductType.REWARDED -> compileRewardLimits()
            // Consumable and non-consumable products share one group of purchase cap fields.
            ProductType.CONSUMABLE, ProductType.NON_CONSUMABLE -> compilePurchaseLimits()
            ProductType.BONUS -> compileBonusLimits()
            // These four types share the unprefixed global_limit, session_limit, daily_limit and
            // activation_limit keys.
            ProductType.INFO, ProductType.DEEP_LINK, ProductType.EXTERNAL_LINK, ProductType.CROSS_PROMO -> compileOrdinaryLimits()
            else -> null
        }

    // Missing lists become empty sets, and duplicate ids collapse. For example, include ids [a, a,
    // b] and no exclude list give include {a, b} and exclude {}.
    val referrerLimits: ReferrerLimits
        get() = ReferrerLimits(
            includeReferrerIds?.map { it.id }?.toSet() ?: emptySet(),
            excludeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        )

    // The arguments go in exclude-all, exclude-any, include-all, include-any order. A null list
    // becomes an empty set, and repeated products collapse into one entry.
    val purchaseLimits: PurchaseLimits
        get() = PurchaseLimits(
            excludeIfAllPurchased?.map { it.product }?.toSet() ?: emptySet(),
            excludeIfAnyPurchased?.map { it.product }?.toSet() ?: emptySet(),
            includeIfAllPurchased?.map { it.product }?.toSet() ?: emptySet(),
            includeIfAnyPurchased?.map { it.product }?.toSet() ?: emptySet()
        )
}

/**
 * Passes the caps positionally in global, session, daily, activation order. Any of them may be
 * null when its key was absent.
 */
internal fun NestedCampaign.compileRewardLimits(): NestedLimits {
    return NestedLimits(
        globalRewardLimit,
        sessionRewardLimit,
        dailyRewardLimit,
        activationRewardLimit
    )
}

/**
 * Uses the same argument order as compileRewardLimits, so each position means the same scope
 * across all product kinds.
 */
internal fun NestedCampaign.compilePurchaseLimits(): NestedLimits {
    return NestedLimits(
        globalPurchaseLimit,
        sessionPurchaseLimit,
        dailyPurchaseLimit,
        activationPurchaseLimit
    )
}

/**
 * Follows the shared global, session, daily, activation order.
 */
internal fun NestedCampaign.compileBonusLimits(): NestedLimits {
    return NestedLimits(
        globalBonusLimit,
        sessionBonusLimit,
        dailyBonusLimit,
        activationBonusLimit
    )
}

/**
 * Follows the shared order and is used for info, deep link, external link and cross promo types.
 */
internal fun NestedCampaign.compileOrdinaryLimits(): NestedLimits {
    return NestedLimits(
        globalOrdinaryLimit,
        sessionOrdinaryLimit,
        dailyOrdinaryLimit,
        activationOrdinaryLimit
    )
}
