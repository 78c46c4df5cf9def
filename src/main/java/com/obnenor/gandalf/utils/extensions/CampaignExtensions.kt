/*
 * Turns a parsed CampaignModel into typed Campaign objects through extension properties, each
 * rebuilt on every read. Every per-type builder first derives a shared CampaignInfo from the
 * model's targeting fields. It then looks for the payload its type needs (creative, splash, banner
 * position, promoted app or link) and returns an UnsupportedCampaign with type UNSUPPORTED when
 * that payload is absent. Types that can show without a visual use creativeOrNoUi instead. The lto
 * variants also attach an LtoContext, and every successful build dereferences type with !!, so
 * type must be set.
 */
package com.obnenor.gandalf.utils.extensions

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignAuthorizationStatus
import com.obnenor.gandalf.model.CampaignInAppStatus
import com.obnenor.gandalf.model.CampaignInfo
import com.obnenor.gandalf.model.CampaignModel
import com.obnenor.gandalf.model.CampaignSubscriptionStatus
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.LtoContext
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoRewardedVideoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.RateReviewCampaign
import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.UnsupportedCampaign
import com.obnenor.gandalf.model.config.MediationModel
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.NoUiCreative
import com.obnenor.gandalf.model.internal.PromotedApplication
import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits
import com.obnenor.gandalf.model.internal.Splashscreen

/**
 * Null subscription, in-app and authorization statuses are replaced with ALL_USERS, so
 * CampaignInfo never carries null for them; the other fields pass through as they are.
 */
internal val CampaignModel.campaignInfo: CampaignInfo
    get() = CampaignInfo(
        name = name,
        subscriptionStatus = subscriptionStatus ?: CampaignSubscriptionStatus.ALL_USERS,
        inAppStatus = inAppStatus ?: CampaignInAppStatus.ALL_USERS,
        authorizationStatus = authorizationStatus ?: CampaignAuthorizationStatus.ALL_USERS,
        events = events,
        placements = placements,
        impressionLimit = impressionLimit,
        clickLimit = clickLimit,
        purchaseLimits = purchaseLimits,
        referrerLimits = referrerLimits
    )

/**
 * Each list of purchase entries is reduced to a set of its product values, and a null list becomes
 * an empty set. For example, entries with products [a, a, b] give {a, b}.
 */
internal val CampaignModel.purchaseLimits: PurchaseLimits
    get() = PurchaseLimits(
        excludeIfAllPurchased = excludeIfAllPurchased?.map { it.product }?.toSet().orEmpty(),
        excludeIfAnyPurchased = excludeIfAnyPurchased?.map { it.product }?.toSet().orEmpty(),
        includeIfAllPurchased = includeIfAllPurchased?.map { it.product }?.toSet().orEmpty(),
        includeIfAnyPurchased = includeIfAnyPurchased?.map { it.product }?.toSet().orEmpty()
    )

/**
 * Same reduction for referrer entries: ids become a set, duplicates collapse and a null list gives
 * an empty set.
 */
internal val CampaignModel.referrerLimits: ReferrerLimits
    get() = ReferrerLimits(
        includeReferrerIds = includeReferrerIds?.map { it.id }?.toSet().orEmpty(),
        excludeReferrerIds = excludeReferrerIds?.map { it.id }?.toSet().orEmpty()
    )

/**
 * Null when info or its creative is missing; otherwise Creative.createFromModel runs again on each
 * read.
 */
internal val CampaignModel.creative: Creative?
    get() = info?.creative?.let { Creative.createFromModel(it) }

/**
 * The NoUiCreative with an empty map lets builders that accept a campaign without a visual always
 * get a non-null Creative.
 */
internal val CampaignModel.creativeOrNoUi: Creative
    get() = creative ?: NoUiCreative(emptyMap())

internal val PromotedApplication.promoAppInfo: PromoApp?
    get() {
        // The return null inside the when exits the whole getter, not just the let. So a bundle id
        // with mediationModel "other", or a differently cased "Adjust", yields null, as do a
        // missing bundleId or rawPromoLink.
        return bundleId?.let { id ->
            val mediationValue = when (mediationModel) {
                "adjust" -> MediationModel.ADJUST
                "appsflyer" -> MediationModel.APPSFLYER
                else -> return null
            }
            rawPromoLink?.let { PromoApp(id, mediationValue, it) }
        }
    }

/**
 * A missing creative gives an UnsupportedCampaign that still keeps campaignInfo; type!! is only
 * reached when a creative exists.
 */
internal val CampaignModel.rateReviewCampaign: Campaign
    get() = creative?.let {
        RateReviewCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            rateReviewCreative = it
        )
    } ?: UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

/**
 * Same rule as the rate-review builder: a notification needs a real creative, or the result is
 * unsupported.
 */
internal val CampaignModel.notificationCampaign: Campaign
    get() = creative?.let {
        NotificationCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            creative = it
        )
    } ?: UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

/**
 * Always builds, since the creative falls back to NoUiCreative and null nestedCampaigns become an
 * empty list.
 */
internal val CampaignModel.subscriptionCampaign: Campaign
    get() = SubscriptionCampaign(
        type = type!!,
        campaignInfo = campaignInfo,
        creative = creativeOrNoUi,
        nestedCampaigns = nestedCampaigns.orEmpty()
    )

internal val CampaignModel.interstitialCampaign: Campaign
    get() {
        // The elvis return leaves the getter early when either info or its splash is missing,
        // before type!! is evaluated.
        val splashscreen = info?.splash
            ?.let { Splashscreen.createFromModel(it) }
            ?: return UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

        return InterstitialCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            splashscreen = splashscreen
        )
    }

internal val CampaignModel.bannerCampaign: Campaign
    get() {
        // A missing banner position makes the campaign unsupported; the position is not checked
        // further here.
        val bannerPosition = info?.bannerPosition
            ?: return UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

        return BannerCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            bannerPosition = bannerPosition
        )
    }

/**
 * Like subscription, it never falls back to unsupported.
 */
internal val CampaignModel.rewardedVideoCampaign: Campaign
    get() = RewardedVideoCampaign(
        type = type!!,
        campaignInfo = campaignInfo,
        creativeModel = creativeOrNoUi,
        nestedCampaigns = nestedCampaigns.orEmpty()
    )

/**
 * Needs a complete promoAppInfo: no application, no bundle id, an unrecognized mediation model or
 * no raw link all lead to UnsupportedCampaign.
 */
internal val CampaignModel.crossPromoCampaign: Campaign
    get() = info?.application?.promoAppInfo?.let {
        PromoCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            creativeModel = creativeOrNoUi,
            promoInfo = it
        )
    } ?: UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

/**
 * The promoted link is wrapped in PromoLink; without it the campaign is unsupported.
 */
internal val CampaignModel.externalCampaign: Campaign
    get() = info?.promotedLink?.let {
        PromoCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            creativeModel = creativeOrNoUi,
            promoInfo = PromoLink(it)
        )
    } ?: UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

internal val CampaignModel.inAppCampaign: Campaign
    get() = InAppCampaign(
        type = type!!,
        campaignInfo = campaignInfo,
        creativeModel = creativeOrNoUi,
        nestedCampaigns = nestedCampaigns.orEmpty()
    )

/**
 * Reading ltoContext here throws when ltoTag is null, even though the rest of this builder has
 * fallbacks.
 */
internal val CampaignModel.ltoInAppCampaign: Campaign
    get() = LtoInAppCampaign(
        type = type!!,
        campaignInfo = campaignInfo,
        creativeModel = creativeOrNoUi,
        nestedCampaigns = nestedCampaigns.orEmpty(),
        ltoContext = ltoContext
    )

internal val CampaignModel.ltoSubscriptionCampaign: Campaign
    get() = LtoSubscriptionCampaign(
        type = type!!,
        campaignInfo = campaignInfo,
        creativeModel = creativeOrNoUi,
        nestedCampaigns = nestedCampaigns.orEmpty(),
        ltoContext = ltoContext
    )

/**
 * Same link check as externalCampaign, plus the ltoContext requirement.
 */
internal val CampaignModel.ltoExternalCampaign: Campaign
    get() = info?.promotedLink?.let {
        LtoPromoCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            creativeModel = creativeOrNoUi,
            promoInfo = PromoLink(it),
            ltoContext = ltoContext
        )
    } ?: UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

/**
 * Same promoted-app check as crossPromoCampaign, plus ltoContext.
 */
internal val CampaignModel.ltoCrossPromoCampaign: Campaign
    get() = info?.application?.promoAppInfo?.let { promoApp ->
        LtoPromoCampaign(
            type = type!!,
            campaignInfo = campaignInfo,
            creativeModel = creativeOrNoUi,
            promoInfo = promoApp,
            ltoContext = ltoContext
        )
    } ?: UnsupportedCampaign(CampaignType.UNSUPPORTED, campaignInfo)

/**
 * Builds whenever type and ltoTag are present.
 */
internal val CampaignModel.ltoRewardedVideoCampaign: Campaign
    get() = LtoRewardedVideoCampaign(
        type = type!!,
        campaignInfo = campaignInfo,
        creativeModel = creativeOrNoUi,
        nestedCampaigns = nestedCampaigns.orEmpty(),
        ltoContext = ltoContext
    )

/**
 * Null minute values count as 0, and multiplying by 60_000L makes the result a Long in
 * milliseconds. For example, durationMinutes 90 gives 5,400,000 and delayMinutes null gives 0.
 * Here ltoTag!! is the only required field.
 */
internal val CampaignModel.ltoContext: LtoContext
    get() = LtoContext(
        triggers = triggers.orEmpty(),
        spots = spots.orEmpty(),
        ltoTag = ltoTag!!,
        ltoBadgeInfo = ltoBadge?.info,
        durationMillis = (durationMinutes ?: 0) * 60_000L,
        startsAt = startsAt,
        endsAt = endsAt,
        delayMillis = (delayMinutes ?: 0) * 60_000L,
        activationLimit = activationLimit,
        versionLimit = appVersionLimit,
        finishAt = finishAt,
        timezone = timezone,
        activationPeriod = activationPeriod,
        stopOfferOnPurchase = stopOfferOnPurchase,
        stopRewardOfferAfterWatching = stopRewardOfferAfterWatching
    )
