/*
 * Lists campaign kinds, and each rawValue repeats its JSON serialized name. File-level extension
 * properties group these kinds: which count as ads campaigns, which carry a nested campaign type
 * string, and which form the reward set. The nested-type mapping and the reward set cover the same
 * four kinds, so supportNestedAdsCampaigns is true exactly for reward campaigns.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * rawValue makes the wire string available without Gson; it must stay equal to the serialized
 * name.
 */
enum class CampaignType(val rawValue: String) {
    @SerializedName("subscription")
    SUBSCRIPTION("subscription"),
    @SerializedName("interstitial")
    INTERSTITIAL("interstitial"),
    @SerializedName("rate_and_review_custom")
    RATE_REVIEW("rate_and_review_custom"),
    @SerializedName("banner")
    BANNER("banner"),
    @SerializedName("rewarded_video")
    REWARDED_VIDEO("rewarded_video"),
    @SerializedName("cross_promo")
    CROSS_PROMO("cross_promo"),
    @SerializedName("external")
    EXTERNAL("external"),
    @SerializedName("inapp")
    INAPP("inapp"),
    @SerializedName("limited_time_offer")
    LTO_INAPP("limited_time_offer"),
    @SerializedName("subscription_limited_time_offer")
    LTO_SUBSCRIPTION("subscription_limited_time_offer"),
    @SerializedName("external_limited_time_offer")
    LTO_EXTERNAL("external_limited_time_offer"),
    @SerializedName("cross_promo_limited_time_offer")
    LTO_CROSS_PROMO("cross_promo_limited_time_offer"),
    @SerializedName("rewarded_video_limited_time_offer")
    LTO_REWARDED_VIDEO("rewarded_video_limited_time_offer"),
    @SerializedName("notification")
    NOTIFICATION("notification"),
    @SerializedName("bonus_inapp")
    BONUS("bonus_inapp"),
    @SerializedName("bonus_limited_time_offer")
    LTO_BONUS("bonus_limited_time_offer"),
    @SerializedName("mixed")
    MIXED("mixed"),
    @SerializedName("mixed_limited_time_offer")
    LTO_MIXED("mixed_limited_time_offer"),
    /**
     * Has no serialized name; its rawValue is "unsupported".
     */
    UNSUPPORTED("unsupported")
}

/**
 * True for six kinds. Limited-time offers count only in their rewarded-video and mixed forms.
 */
internal val CampaignType.isAdsCampaign
    get() = this == CampaignType.INTERSTITIAL || this == CampaignType.BANNER || this == CampaignType.REWARDED_VIDEO ||
        this == CampaignType.LTO_REWARDED_VIDEO ||
        this == CampaignType.MIXED ||
        this == CampaignType.LTO_MIXED

/**
 * Derived from nestedCampaignType, so it stays in step with that mapping. For example, MIXED gives
 * "nested_mixed", which is non-null, so the result is true.
 */
internal val CampaignType.supportNestedAdsCampaigns
    get() = this.nestedCampaignType != null

internal val CampaignType.nestedCampaignType
    get() = when(this) {
        // Plain and limited-time variants map to the same nested string.
        CampaignType.REWARDED_VIDEO, CampaignType.LTO_REWARDED_VIDEO -> "nested_rewarded_video"
        CampaignType.MIXED, CampaignType.LTO_MIXED -> "nested_mixed"
        else -> null
    }

/**
 * The getter builds a new set on each access; its members equal those with a non-null
 * nestedCampaignType.
 */
internal val rewardCampaignTypes: Set<CampaignType>
    get() = setOf(
        CampaignType.REWARDED_VIDEO,
        CampaignType.LTO_REWARDED_VIDEO,
        CampaignType.MIXED,
        CampaignType.LTO_MIXED
    )
