/*
 * Defines the sealed campaign hierarchy and turns a parsed CampaignModel into the matching subtype
 * according to its type field. createFrom dispatches to per-type extension builders and passes the
 * user id only to the cross-promo and mixed variants. An UNSUPPORTED or null type becomes an
 * UnsupportedCampaign built from the model's info alone. Card creative models are flattened into
 * CardCreative values, with empty defaults where fields are missing.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative
import com.talvotix.sdk.model.internal.CreativeResource
import com.talvotix.sdk.model.internal.CreativeResourceType
import com.talvotix.sdk.utils.extensions.crossPromoCampaign
import com.talvotix.sdk.utils.extensions.getBannerCampaign
import com.talvotix.sdk.utils.extensions.getBonusCampaign
import com.talvotix.sdk.utils.extensions.getCampaignInfo
import com.talvotix.sdk.utils.extensions.getExternalCampaign
import com.talvotix.sdk.utils.extensions.getInAppCampaign
import com.talvotix.sdk.utils.extensions.getInterstitialCampaign
import com.talvotix.sdk.utils.extensions.getLtoBonusCampaign
import com.talvotix.sdk.utils.extensions.getLtoExternalCampaign
import com.talvotix.sdk.utils.extensions.getLtoInAppCampaign
import com.talvotix.sdk.utils.extensions.getLtoRewardedVideoCampaign
import com.talvotix.sdk.utils.extensions.getLtoSubscriptionCampaign
import com.talvotix.sdk.utils.extensions.getNotificationCampaign
import com.talvotix.sdk.utils.extensions.getRateReviewCampaign
import com.talvotix.sdk.utils.extensions.getRewardedVideoCampaign
import com.talvotix.sdk.utils.extensions.getSubscriptionCampaign
import com.talvotix.sdk.utils.extensions.ltoCrossPromoCampaign
import com.talvotix.sdk.utils.extensions.ltoMixedCampaign
import com.talvotix.sdk.utils.extensions.mixedCampaign

/**
 * This entity represents data of a single campaign.
 *
 */
sealed class Campaign : ICampaign {
    abstract override val type: CampaignType

    /**
     * Name of the campaign.
     */
    val name get() = info.name

    /**
     * Null by default; subclasses that carry nested campaigns override it, and copyCampaign can
     * swap that list.
     */
    internal open val nestedCampaigns: List<NestedCampaign>? get() = null

    /**
     * Callers pass a new nested list to get a copy holding it; the default null means the existing
     * list is kept, as BonusCampaign does.
     */
    internal abstract fun copyCampaign(nestedCampaigns: List<NestedCampaign>? = null): Campaign

    companion object {

        /**
         * Creates Campaign based on CampaignModel.
         */
        fun createFrom(model: CampaignModel, userId: String) = when (model.type) {
            CampaignType.RATE_REVIEW -> model.getRateReviewCampaign()
            CampaignType.NOTIFICATION -> model.getNotificationCampaign()
            CampaignType.SUBSCRIPTION -> model.getSubscriptionCampaign()
            CampaignType.INTERSTITIAL -> model.getInterstitialCampaign()
            CampaignType.BANNER -> model.getBannerCampaign()
            CampaignType.REWARDED_VIDEO -> model.getRewardedVideoCampaign()
            // The cross-promo and mixed builders, here and below, also receive the user id; the
            // others read only the model.
            CampaignType.CROSS_PROMO -> model.crossPromoCampaign(userId)
            CampaignType.EXTERNAL -> model.getExternalCampaign()
            CampaignType.INAPP -> model.getInAppCampaign()
            CampaignType.BONUS -> model.getBonusCampaign()
            CampaignType.LTO_INAPP -> model.getLtoInAppCampaign()
            CampaignType.LTO_SUBSCRIPTION -> model.getLtoSubscriptionCampaign()
            CampaignType.LTO_EXTERNAL -> model.getLtoExternalCampaign()
            CampaignType.MIXED -> model.mixedCampaign(userId)
            CampaignType.LTO_CROSS_PROMO -> model.ltoCrossPromoCampaign(userId)
            CampaignType.LTO_REWARDED_VIDEO -> model.getLtoRewardedVideoCampaign()
            CampaignType.LTO_BONUS -> model.getLtoBonusCampaign()
            CampaignType.LTO_MIXED -> model.ltoMixedCampaign(userId)
            // A null type from the model is handled the same as UNSUPPORTED, which keeps this when
            // exhaustive without an else branch.
            CampaignType.UNSUPPORTED, null -> UnsupportedCampaign(
                CampaignType.UNSUPPORTED,
                model.getCampaignInfo()
            )
        }
    }
}

/**
 * A missing title, text or button label becomes an empty string and missing attributes an empty
 * map, so CardCreative holds no nulls in those fields.
 */
internal fun CardCreativeModel.getCardCreative() = CardCreative(
    title = info.title ?: "",
    text = info.text ?: "",
    resource = info.getResource(),
    actionButton = info.actionBtn ?: "",
    closeButton = info.closeBtn ?: "",
    attributes = info.attributes ?: emptyMap()
)

/**
 * Picks one media source by priority: Lottie first, then compressed Lottie, then image. For
 * example, info with both lottieUrl and imageUrl yields a LOTTIE resource, and info with none of
 * them yields IMAGE with an empty url.
 */
private fun CardCreativeInfo.getResource() = when {
    lottieUrl != null -> CreativeResource(CreativeResourceType.LOTTIE, lottieUrl!!)
    compressedLottieUrl != null -> CreativeResource(CreativeResourceType.COMPRESSED_LOTTIE, compressedLottieUrl!!)
    else -> CreativeResource(CreativeResourceType.IMAGE, imageUrl ?: "")
}
