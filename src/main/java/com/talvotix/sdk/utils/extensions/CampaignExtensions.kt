/*
 * Turns a raw CampaignModel into the typed Campaign objects the SDK works with, with one builder
 * per campaign kind. Every builder shares getCampaignInfo, which fills in defaults for nullable
 * targeting fields and gathers the purchase, referrer and grant limits; the LTO builders also
 * attach getLtoContext. Builders that need a creative, splash, banner position, link or promoted
 * app return an UnsupportedCampaign with type UNSUPPORTED when that piece is missing. The others
 * use a NoUiCreative when there is no creative. Cross-promo targets go through promoAppInfo, which
 * needs the user id to tag Adjust links, and mixed campaigns rewrite their nested cross-promo
 * entries the same way.
 */
package com.talvotix.sdk.utils.extensions

import com.talvotix.sdk.model.BannerCampaign
import com.talvotix.sdk.model.BonusCampaign
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignAuthorizationStatus
import com.talvotix.sdk.model.CampaignInAppStatus
import com.talvotix.sdk.model.CampaignInfo
import com.talvotix.sdk.model.CampaignModel
import com.talvotix.sdk.model.CampaignPayingStatus
import com.talvotix.sdk.model.CampaignSubscriptionStatus
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.GrantLimits
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.InterstitialCampaign
import com.talvotix.sdk.model.LtoBonusCampaign
import com.talvotix.sdk.model.LtoContext
import com.talvotix.sdk.model.LtoInAppCampaign
import com.talvotix.sdk.model.LtoMixedCampaign
import com.talvotix.sdk.model.LtoPromoCampaign
import com.talvotix.sdk.model.LtoRewardedVideoCampaign
import com.talvotix.sdk.model.LtoSubscriptionCampaign
import com.talvotix.sdk.model.MixedCampaign
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.PromoLink
import com.talvotix.sdk.model.RateReviewCampaign
import com.talvotix.sdk.model.RewardedVideoCampaign
import com.talvotix.sdk.model.SubscriptionCampaign
import com.talvotix.sdk.model.UnsupportedCampaign
import com.talvotix.sdk.model.config.MediationModel
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.NoUiCreative
import com.talvotix.sdk.model.internal.PromotedApplication
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits
import com.talvotix.sdk.model.internal.Splashscreen

/**
 * Builds targeting and limits as one object from the model. Events, placements and the impression
 * and click limits pass through unchanged, while each limit group comes from the builders below.
 */
internal fun CampaignModel.getCampaignInfo(): CampaignInfo {
    // Provide the default for all optional fields
    return CampaignInfo(
        name = this.name,
        subscriptionStatus = this.subscriptionStatus ?: CampaignSubscriptionStatus.ALL_USERS,
        inAppStatus = this.inAppStatus ?: CampaignInAppStatus.ALL_USERS,
        authorizationStatus = this.authorizationStatus ?: CampaignAuthorizationStatus.ALL_USERS,
        payingStatus = this.payingStatus ?: CampaignPayingStatus.ALL_USERS,
        events = this.events,
        placements = this.placements,
        impressionLimit = this.impressionLimit,
        clickLimit = this.clickLimit,
        purchaseLimits = this.getPurchaseLimits(),
        referrerLimits = this.getReferrerLimits(),
        rewardGrantLimits = this.getRewardGrantLimit(),
        bonusGrantLimits = this.getBonusGrantLimit(),
    )
}

/**
 * Each of the four product lists becomes a set of its product values. A null list gives an empty
 * set, and duplicates collapse, so two entries naming the same product give a one-element set.
 */
internal fun CampaignModel.getPurchaseLimits(): PurchaseLimits {
    val excludeAll = this.excludeIfAllPurchased?.map {
        it.product
    }?.toSet() ?: emptySet()

    val excludeAny = this.excludeIfAnyPurchased?.map {
        it.product
    }?.toSet() ?: emptySet()

    val includeAll = this.includeIfAllPurchased?.map {
        it.product
    }?.toSet() ?: emptySet()

    val includeAny = this.includeIfAnyPurchased?.map {
        it.product
    }?.toSet() ?: emptySet()

    return PurchaseLimits(
        excludeIfAll = excludeAll,
        excludeIfAny = excludeAny,
        includeIfAll = includeAll,
        includeIfAny = includeAny,
    )
}

/**
 * Referrer entries become sets of ids in the same way; when neither list is present, both sets are
 * empty.
 */
internal fun CampaignModel.getReferrerLimits(): ReferrerLimits {
    val include = this.includeReferrerIds?.map {
        it.id
    }?.toSet() ?: emptySet()
    val exclude = this.excludeReferrerIds?.map {
        it.id
    }?.toSet() ?: emptySet()
    return ReferrerLimits(
        includeIds = include,
        excludeIds = exclude,
    )
}

/**
 * Copies the global, session and daily reward limits unchanged, with no default applied.
 */
internal fun CampaignModel.getRewardGrantLimit(): GrantLimits {
    return GrantLimits(
        global = this.globalRewardLimit,
        session = this.sessionRewardLimit,
        daily = this.dailyRewardLimit,
    )
}

/**
 * Same shape as getRewardGrantLimit, but it reads the bonus fields.
 */
internal fun CampaignModel.getBonusGrantLimit(): GrantLimits {
    return GrantLimits(
        global = this.globalBonusLimit,
        session = this.sessionBonusLimit,
        daily = this.dailyBonusLimit,
    )
}

/**
 * Returns null when either info or its creative is absent; the builders that need a visual use
 * that null to pick the unsupported fallback.
 */
internal fun CampaignModel.getCreative(): Creative? {
    return this.info?.creative?.let {
        Creative.createFromModel(it)
    }
}

/**
 * Never returns null: a missing info or creative becomes a NoUiCreative with no attributes, so
 * campaigns built from it always carry some creative.
 */
internal fun CampaignModel.getCreativeOrNoUi(): Creative {
    return this.info?.creative?.let {
        Creative.createFromModel(it)
    } ?: NoUiCreative(attributes = emptyMap())
}

/**
 * Returns null when the bundle id is missing, when the mediation string is not exactly "adjust" or
 * "appsflyer" (the match is case-sensitive), or when there is no raw promo link.
 */
internal fun PromotedApplication.promoAppInfo(userId: String): PromoApp? {
    val packageId = bundleId ?: return null
    val model = when (mediationModel) {
        "adjust" -> MediationModel.ADJUST
        "appsflyer" -> MediationModel.APPSFLYER
        else -> null
    } ?: return null

    // Only Adjust links get the user appended: for userId u42 and link L the result is
    // L&label=u42. AppsFlyer links are used unchanged.
    val urlWithRef = this.rawPromoLink?.let {
        when (model) {
            MediationModel.ADJUST -> "$it&label=$userId"
            else -> it
        }
    } ?: return null
    // Arguments are positional: package id, mediation model, then the link with any user label.
    return PromoApp(
        packageId,
        model,
        urlWithRef,
    )
}

/**
 * Produces exactly one campaign; falls back to an unsupported campaign
 * when no creative is available.
 */
internal fun CampaignModel.getRateReviewCampaign(): Campaign {
    // The type is dereferenced only on the success path, so it must be set whenever a creative
    // exists, or the !! throws NullPointerException. A model with no creative yields
    // UnsupportedCampaign without the type being read.
    return this.getCreative()?.let {
        RateReviewCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            creative = it,
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

/**
 * Produces exactly one campaign; falls back to an unsupported campaign
 * when no creative is available.
 */
internal fun CampaignModel.getNotificationCampaign(): Campaign {
    // Same rule as the rate-review builder: a null creative gives UnsupportedCampaign, and only
    // the success path requires the type to be set.
    return this.getCreative()?.let {
        NotificationCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            creative = it,
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

/**
 * Subscription, rewarded-video, in-app and bonus builders never fall back to unsupported. They
 * need only a non-null type, and a null nested list becomes empty.
 */
internal fun CampaignModel.getSubscriptionCampaign(): Campaign {
    return SubscriptionCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
    )
}

/**
 * A missing info or splash model makes the chain yield null, so the unsupported fallback is used.
 * The splash is converted with Splashscreen.createFromModel before the campaign is built.
 */
internal fun CampaignModel.getInterstitialCampaign(): Campaign {
    return this.info?.splash?.let {
        Splashscreen.createFromModel(it)
    }?.let { splash ->
        InterstitialCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            splash = splash,
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

/**
 * Produces exactly one campaign; falls back to an unsupported campaign
 * when no banner position is available.
 */
internal fun CampaignModel.getBannerCampaign(): Campaign {
    // A missing info or banner position leads to the unsupported fallback; the position itself is
    // passed through as is.
    return this.info?.bannerPosition?.let {
        BannerCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            position = it,
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

/**
 * Like the subscription builder, this always yields its own campaign type, with a NoUiCreative in
 * place of a missing creative.
 */
internal fun CampaignModel.getRewardedVideoCampaign(): Campaign {
    return RewardedVideoCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
    )
}

/**
 * Falls back to UnsupportedCampaign whenever the promoted application is absent or promoAppInfo
 * rejects it, for example an app whose mediation is neither Adjust nor AppsFlyer.
 */
internal fun CampaignModel.crossPromoCampaign(userId: String): Campaign {
    return this.info?.application?.let { app ->
        app.promoAppInfo(userId)
    }?.let { promoApp ->
        PromoCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            creative = this.getCreativeOrNoUi(),
            destination = promoApp,
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

/**
 * The promoted link is wrapped in PromoLink as is, with no user label, unlike the cross-promo
 * path. A missing link gives UnsupportedCampaign.
 */
internal fun CampaignModel.getExternalCampaign(): Campaign {
    return this.info?.promotedLink?.let { link ->
        PromoCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            creative = this.getCreativeOrNoUi(),
            destination = PromoLink(
                url = link,
            ),
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

internal fun CampaignModel.getInAppCampaign(): Campaign {
    return InAppCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
    )
}

/**
 * LTO builders add getLtoContext, which also dereferences ltoTag, so an LTO model needs both type
 * and ltoTag set to build.
 */
internal fun CampaignModel.getLtoInAppCampaign(): Campaign {
    return LtoInAppCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
        ltoContext = this.getLtoContext(),
    )
}

internal fun CampaignModel.getLtoSubscriptionCampaign(): Campaign {
    return LtoSubscriptionCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
        ltoContext = this.getLtoContext(),
    )
}

/**
 * Same fallback as getExternalCampaign. The LTO context is computed only when a link exists, so a
 * model without a link never reaches the ltoTag check.
 */
internal fun CampaignModel.getLtoExternalCampaign(): Campaign {
    return this.info?.promotedLink?.let { link ->
        LtoPromoCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            creative = this.getCreativeOrNoUi(),
            destination = PromoLink(
                url = link,
            ),
            ltoContext = this.getLtoContext(),
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

/**
 * Mirrors crossPromoCampaign and adds an LTO context on the success path only.
 */
internal fun CampaignModel.ltoCrossPromoCampaign(userId: String): Campaign {
    return this.info?.application?.let { app ->
        app.promoAppInfo(userId)
    }?.let { promoApp ->
        LtoPromoCampaign(
            type = this.type!!,
            info = this.getCampaignInfo(),
            creative = this.getCreativeOrNoUi(),
            destination = promoApp,
            ltoContext = this.getLtoContext(),
        )
    } ?: UnsupportedCampaign(
        type = CampaignType.UNSUPPORTED,
        info = this.getCampaignInfo(),
    )
}

internal fun CampaignModel.getLtoRewardedVideoCampaign(): Campaign {
    return LtoRewardedVideoCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
        ltoContext = this.getLtoContext(),
    )
}
/**
 * Bonus campaign
 */

internal fun CampaignModel.getBonusCampaign(): Campaign {
    return BonusCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
    )
}

internal fun CampaignModel.getLtoBonusCampaign(): Campaign {
    return LtoBonusCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns ?: emptyList(),
        ltoContext = this.getLtoContext(),
    )
}

/**
 * Unlike the other builders with nested campaigns, mixed ones pass the list through
 * prepareNestedCampaigns, so cross-promo entries are resolved for userId. A null list still ends
 * up empty.
 */
internal fun CampaignModel.mixedCampaign(userId: String): Campaign {
    return MixedCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns.prepareNestedCampaigns(userId) ?: emptyList(),
    )
}

internal fun CampaignModel.ltoMixedCampaign(userId: String): Campaign {
    return LtoMixedCampaign(
        type = this.type!!,
        info = this.getCampaignInfo(),
        creative = this.getCreativeOrNoUi(),
        nestedCampaigns = this.nestedCampaigns.prepareNestedCampaigns(userId) ?: emptyList(),
        ltoContext = this.getLtoContext(),
    )
}

// Cross promo nested campaigns get their promo URL resolved for the given user
private fun List<NestedCampaign>?.prepareNestedCampaigns(userId: String): List<NestedCampaign>? {
    // map keeps the order and size of the list. A null receiver returns null, which both callers
    // replace with an empty list.
    return this?.map {
        if (it.type == ProductType.CROSS_PROMO) {
            // promoAppInfo applies the same bundle-id, mediation and link checks used for
            // top-level cross-promo campaigns. copy changes only the application's promo link and
            // leaves the entry's other fields as they were.
            val app = it.application?.promoAppInfo(userId)
            // rawPromoLink is overwritten even when resolution fails, so an unresolvable app ends up
            // with a null promo URL instead of keeping its previous value.
            it.copy(
                application = it.application?.copy(
                    rawPromoLink = app?.promoUrl,
                ),
            )
        } else {
            // Entries of any other product type are returned as the same instances.
            it
        }
    }
}

/**
 * Triggers and spots default to empty lists, and badge is the ltoBadge info, or null without a
 * badge. The remaining limit, time and timezone fields are copied without conversion.
 */
internal fun CampaignModel.getLtoContext(): LtoContext {
    // Minute fields become milliseconds, and a null count means zero; for example, durationMinutes
    // = 5 gives 5 * 1000 * 60 = 300000. The multiplication runs on Long, so large minute counts do
    // not overflow Int. ltoTag must be set or this throws NullPointerException. canBeUpdatedWhileActive is true
    // only when isLtoCached is exactly false, so null counts as cached.
    return LtoContext(
        triggers = this.triggers ?: emptyList(),
        spots = this.spots ?: emptyList(),
        tag = this.ltoTag!!,
        badge = this.ltoBadge?.info,
        duration = (this.durationMinutes ?: 0).toLong() * 1000 * 60,
        startsAt = this.startsAt,
        endsAt = this.endsAt,
        activationDelay = (this.delayMinutes ?: 0).toLong() * 1000 * 60,
        activationLimit = this.activationLimit,
        dailyActivationLimit = this.dailyActivationLimit,
        appVersionLimit = this.appVersionLimit,
        impressionPerActivationLimit = this.impressionLimitPerActivation,
        finishAt = this.finishAt,
        timezone = this.timezone,
        periodLimit = this.activationPeriod,
        stopOnProductPurchase = this.stopOfferOnPurchase,
        stopRewardAfterWatchingCount = (this.shouldStopRewardOfferAfterWatch == true).let {
            // When the watch flag is true, the count is forced to 1 whatever the limit says; when
            // it is false or null, the configured limit is used. For example, flag null with limit
            // 3 gives 3, and flag true with limit 3 gives 1.
            if (it) 1 else this.stopRewardOfferAfterWatchLimit
        },
        canBeUpdatedWhileActive = this.isLtoCached == false,
    )
}
