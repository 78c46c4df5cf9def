/*
 * Models a limited-time offer read by Gson, with two computed views, an end time and a badge
 * creative, both drawn from the attached campaign's ltoContext. Both getters recompute on every
 * read and tolerate a missing campaign, context or badge.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.BadgeCreative
import com.talvotix.sdk.model.internal.CreativeResource
import com.talvotix.sdk.model.internal.CreativeResourceType

@Keep
data class LtoInfo(
    @SerializedName("campaign") val campaignName: String,
    @SerializedName("spot") val spot: String,
    @SerializedName("spotImage") internal val defaultSpotImage: String?,
    @SerializedName("startTime") val startTimeMillis: Long,
    @SerializedName("campaignInfo") internal val campaign: ILtoCampaign?,
    @SerializedName("endTime") internal val offerEndTime: Long?,
    @SerializedName("hasPriority") internal val hasPriority: Boolean?,
    @SerializedName("launchedTrigger") internal val launchedTrigger: String?
) {
    /**
     * An explicit endTime wins; otherwise it is start plus the context duration, so start 1000
     * with duration 500 gives 1500, and with no duration the end equals the start.
     */
    val endTimeMillis: Long
        get() = offerEndTime
            ?: (startTimeMillis + (campaign?.ltoContext?.duration ?: 0L))

    /**
     * Elvis binds tighter than !=, so hasTimer tests the badge flag, or the tag flag when that is
     * null, against true; both null shows the timer.
     */
    val badgeCreative: BadgeCreative
        get() = BadgeCreative(
            campaign?.ltoContext?.badge?.tag ?: "",
            campaign?.ltoContext?.badge?.title ?: "",
            campaign?.ltoContext?.badge?.labelText ?: "",
            campaign?.ltoContext?.badge?.getResource() ?: CreativeResource(CreativeResourceType.IMAGE, ""),
            defaultSpotImage,
            hasTimer = campaign?.ltoContext?.badge?.isTimerHidden
                ?: campaign?.ltoContext?.tag?.isTimerHidden != true,
            lastMinutesTimer = campaign?.ltoContext?.badge?.lastMinutesTimer,
            attributes = campaign?.ltoContext?.badge?.attributes ?: emptyMap()
        )
}

// Prefers a Lottie animation, then a compressed Lottie, then falls back to an image.
private fun BadgeCreativeInfo.getResource(): CreativeResource = when {
    lottieUrl != null -> CreativeResource(CreativeResourceType.LOTTIE, lottieUrl!!)
    // With neither Lottie URL set, a missing imageUrl still yields an image resource with an empty
    // string.
    compressedLottieUrl != null -> CreativeResource(CreativeResourceType.COMPRESSED_LOTTIE, compressedLottieUrl!!)
    else -> CreativeResource(CreativeResourceType.IMAGE, imageUrl ?: "")
}
