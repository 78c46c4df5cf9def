package com.talvotix.sdk.core

import android.content.Context

import com.talvotix.sdk.counter.BonusCounterType
import com.talvotix.sdk.counter.BonusGrantCounter
import com.talvotix.sdk.counter.EventCounter
import com.talvotix.sdk.counter.EventCounterType
import com.talvotix.sdk.counter.NestedCampaignCounter
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.counter.RewardCounterType
import com.talvotix.sdk.counter.RewardGrantCounter
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.Event
import com.talvotix.sdk.model.ICampaign
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.Positioning
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.FullLimitsModel
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.model.internal.match
import com.talvotix.sdk.utils.extensions.isAppInstalled

internal fun ILtoCampaign.getSuitableTrigger(eventId: String) = ltoContext.triggers.firstOrNull { it.id == eventId }

/**
 * Only banner campaigns report placement purchase limits.
 */
fun Campaign.getPlacementWithPurchaseLimits() =
    when (type) {
        CampaignType.BANNER -> true
        else -> false
    }

/**
 * An event without params matches any input. One with params needs every param matched, so null or
 * empty input fails.
 */
fun Event.isMatchParams(params: Map<String, Any>?): Boolean =
    when {
        this.params.isNullOrEmpty() -> true
        params.isNullOrEmpty() -> false
        else -> {
            this.params.all { it.match(params) }
        }
    }

/**
 * A grant limit left unset never blocks. A set limit must stay above its counter: global 3 with 3
 * grants recorded fails.
 */
internal fun ICampaign.fitsRewardsGrantLimits(counter: RewardGrantCounter) =
    !(info.rewardGrantLimits.global?.let { it.toInt() <= counter.getValue(info.name,
        RewardCounterType.GLOBAL) } ?: false) &&
            !(info.rewardGrantLimits.session?.let { it.toInt() <= counter.getValue(info.name,
                RewardCounterType.SESSION) } ?: false) &&
            !(info.rewardGrantLimits.daily?.let { it.toInt() <= counter.getValue(info.name,
                RewardCounterType.DAILY) } ?: false)

/**
 * Same rule as the reward limits. Any reached bonus limit (global, session or daily) rejects the
 * campaign.
 */
internal fun ICampaign.fitsBonusGrantLimits(counter: BonusGrantCounter) =
    !(info.bonusGrantLimits.global?.let { it.toInt() <= counter.getValue(info.name,
        BonusCounterType.GLOBAL) } ?: false) &&
            !(info.bonusGrantLimits.session?.let { it.toInt() <= counter.getValue(info.name,
                BonusCounterType.SESSION) } ?: false) &&
            !(info.bonusGrantLimits.daily?.let { it.toInt() <= counter.getValue(info.name,
                BonusCounterType.DAILY) } ?: false)

/**
 * No click limit means it is never exceeded. Reaching the limit counts as exceeding it: 5 visits
 * against a limit of 5 returns true.
 */
internal fun Campaign.isExceedClickLimits(visitCount: Int) =
    info.clickLimit?.let { visitCount >= it.toInt() } == true

internal fun Campaign.isRelevant(context: Context): Boolean {
    val dest = (this as? PromoCampaign)?.destination
    // An app promo stays relevant only while its target package is not installed. Every other
    // campaign is always relevant.
    return if(this is PromoCampaign && dest is PromoApp) {
        !context.isAppInstalled(dest.packageName)
    } else
        true
}

fun Campaign.getActiveNestedCampaigns(
    context: Context,
    counter: NestedCampaignCounter,
    purchases: Set<String>,
    subsStatus: SubscriptionState,
    inAppStatus: InAppStatus,
    authStatus: AuthorizationStatus,
    referrer: String?
): List<NestedCampaign> =
    nestedCampaigns?.filter {
        it.fitsPurchaseLimits(purchases) &&
        it.fitsNestedLimits(counter) &&
        it.isRelevant(context) &&
        it.fitsFilters(
                subsStatus,
                inAppStatus,
                authStatus,
                referrer,
                purchases
        )
    } ?: emptyList()

/**
 * Only a non-consumable that was already bought is excluded. Other product types always pass.
 */
internal fun NestedCampaign.fitsPurchaseLimits(
        purchases: Set<String>
) = type != ProductType.NON_CONSUMABLE || !purchases.contains(productId)

/**
 * Without limits the nested campaign fits. Each set limit, activation included, must stay above
 * its counter.
 */
internal fun NestedCampaign.fitsNestedLimits(counter: NestedCampaignCounter) =
    limits?.let {
        !(it.global?.let { it.toInt() <= counter.getValue(name, NestedCounterType.GLOBAL) } ?: false) &&
        !(it.session?.let { it.toInt() <= counter.getValue(name, NestedCounterType.SESSION) } ?: false) &&
        !(it.daily?.let { it.toInt() <= counter.getValue(name, NestedCounterType.DAILY) } ?: false) &&
        !(it.activation?.let { it.toInt() <= counter.getValue(name, NestedCounterType.ACTIVATION) } ?: false)
    } ?: true

internal fun NestedCampaign.fitsFilters(
    subsStatus: SubscriptionState,
    inAppStatus: InAppStatus,
    authStatus: AuthorizationStatus,
    referrer: String?,
    allUsedProducts: Set<String>
) = (subscriptionStatus?.isCorresponded(subsStatus) ?: true) &&
        (inappStatus?.isCorresponded(inAppStatus) ?: true) &&
        (authorizationStatus?.isCorresponded(authStatus) ?: true) &&
        (payingStatus?.isCorresponded(subsStatus, inAppStatus) ?: true) &&
        referrerLimits.isCorresponds(referrer) &&
        purchaseLimits.isCorresponds(allUsedProducts)

/**
 * A cross-promo without an application or bundle id is treated as not relevant.
 */
internal fun NestedCampaign.isRelevant(context: Context) = if(type == ProductType.CROSS_PROMO){
    application?.bundleId?.let {
        !context.isAppInstalled(it)
    } ?: false
} else true

/**
 * Fails when the event has no positioning for this counter type.
 */
internal fun EventCounter.fitsEventPosition(event: Event, counter: EventCounterType) =
    getValue(event.id, counter).let {
        event.positioning(counter)?.contains(it) == true
    }

/**
 * Both the session range and the in-session event position must be set and contain the current
 * values.
 */
internal fun EventCounter.fitsSessionEventPosition(event: Event, sessionNum: Int) =
    event.eventInSession?.let {
        it.session?.contains(sessionNum) == true && it.event?.contains(getValue(event.id, EventCounterType.SESSION)) == true
    } == true

internal fun Event.positioning(counter: EventCounterType) =
    when(counter) {
        EventCounterType.GLOBAL -> global
        EventCounterType.VERSION -> version
        EventCounterType.SESSION -> session
        EventCounterType.DAILY -> daily
    }

// A fixed position matches; otherwise the start position (or the period when no start is set)
// and every period after it, up to the end position.
internal fun Positioning.contains(value: Int) =
        (fixedPositions?.contains(value) == true) ||
        (endPosition == null || value <= endPosition!!) &&
        (period != null) &&
        ((startPosition ?: period!!).let { it == value || value > it && period != 0 && (value - it) % period!! == 0 })

/**
 * Only interstitials have a session impression interval. Other types get null.
 */
internal fun FullLimitsModel.sessionImpressionsInterval(type: CampaignType) =
    when(type) {
        CampaignType.INTERSTITIAL -> interstitialIntervalSeconds
        else -> null
    }

internal fun FullLimitsModel.relativeImpressionInterval(type: CampaignType) =
    when(type) {
        CampaignType.INTERSTITIAL -> rewardedInterstitialIntervalSeconds
        else -> null
    }
