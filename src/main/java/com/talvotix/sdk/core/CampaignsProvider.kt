/*
 * Chooses which campaign, if any, to show for an app event by checking the configured campaigns,
 * then the default campaigns, then an already running LTO offer for that spot. CampaignsProvider
 * keeps mutable selection state (campaign lists, referrer, subscription, in-app and authorization
 * status) that callers assign and every lookup reads at call time. provideCampaign counts the
 * event, runs findCampaign, narrows the winner's nested campaigns to the active ones and records
 * the request with CampaignsTracker. getCampaignSilently runs the same search without launching
 * LTO campaigns and then undoes the event count. The top-level extensions compare campaign, event,
 * trigger and nested-campaign limits against the tracker's counters.
 */
package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.counter.ActivationCounterType
import com.talvotix.sdk.counter.BonusCounterType
import com.talvotix.sdk.counter.BonusGrantCounter
import com.talvotix.sdk.counter.ClickCounterType
import com.talvotix.sdk.counter.EventCounter
import com.talvotix.sdk.counter.EventCounterType
import com.talvotix.sdk.counter.ImpressionCounter
import com.talvotix.sdk.counter.ImpressionCounterType
import com.talvotix.sdk.counter.NestedCampaignCounter
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.counter.RewardCounterType
import com.talvotix.sdk.counter.RewardGrantCounter
import com.talvotix.sdk.counter.keyCampaignWithTrigger
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.Event
import com.talvotix.sdk.model.ICampaign
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.ImpressionSource
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.Positioning
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.Trigger
import com.talvotix.sdk.model.UnsupportedCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.FullImpressionLimitsModel
import com.talvotix.sdk.model.internal.FullLimitsModel
import com.talvotix.sdk.model.internal.TempPeriodLimitsModel
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.model.toMillis
import com.talvotix.sdk.model.internal.match
import com.talvotix.sdk.model.keyCampaignWithSource
import com.talvotix.sdk.model.keyCampaignWithSourceType
import com.talvotix.sdk.model.keyCampaignTypeWithSourceType
import com.talvotix.sdk.model.rewardCampaignTypes
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.isAppInstalled

/**
 * Takes no state from its collaborators at construction; findCampaign reads the tracker's
 * counters, the limits holder and the fields below on every search, so a change to any of them
 * shows up on the next lookup.
 */
internal class CampaignsProvider(
    private val context: Context,
    private val tracker: CampaignsTracker,
    private val ltoCampaignManager: LtoCampaignManager,
    private val storage: GeneralStorage,
    private val limitsHolder: LimitsHolder
) {

    /**
     * Current configured campaigns
     */
    var campaigns: List<Campaign>? = null
        set(value) {
            // Assigns the backing field first and then gives the LTO manager only the ILtoCampaign
            // entries; assigning null clears the manager's list as well.
            field = value
            ltoCampaignManager.campaigns = value?.filterIsInstance<ILtoCampaign>()
        }

    /**
     * External referrer Id
     */
    var referrerId: String? = null

    /**
     * Default campaigns, searched when no campaign is found in [campaigns]
     */
    var defaultCampaigns: List<Campaign> = listOf()

    /**
     * Current subscription status
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE

    /**
     * Current inApp purchases status
     */
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED

    /**
     * Current authorization status
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN

    /**
     * Search for available campaign
     */
    fun provideCampaign(event: String, parameters: Map<String, Any?>?): CampaignImpression? {
        Logger.log("Search campaign for event: \"$event\"")

        // The event is counted before the search, so the position checks in isEventSuitable see a
        // count that already includes this occurrence.
        tracker.trackEvent(event)

        // if "provided performs" is empty, will get first from "default performs"
        var campaignResponse = campaigns?.let { findCampaign(it, event, parameters, false, true) }
        // True whenever the configured list is null or has no match, and it stays true when the
        // result finally comes from findActiveLTO.
        val isDefaultCampaign = campaignResponse == null

        if (isDefaultCampaign) {
            Logger.log("Searching in DEFAULT context")
            // Passes isDefaultEventCampaigns = true, so a default campaign can match through its
            // events only while campaigns is null; otherwise defaults match only by placement or
            // LTO spot.
            campaignResponse =
                findCampaign(defaultCampaigns, event, parameters, true, true)
        }

        // Check if suitable LTO offer in which campaign is available
        if (campaignResponse == null) {
            // Last resort: an LTO offer that is already running for this event id, reported as a
            // PLACEMENT impression.
            campaignResponse = findActiveLTO(event)
        }

        // Save campaign target for event
        return if (campaignResponse != null) {
            val suitableCampaign = campaignResponse.campaign

            // The returned impression carries a copy whose nested list holds only the nested
            // campaigns that currently pass all filters; the unfiltered campaign is what
            // trackOriginalCampaign records.
            val activeCampaign = suitableCampaign.copyCampaign(
                nestedCampaigns = getActiveNestedCampaigns(
                    campaign = suitableCampaign,
                    context = context,
                    nestedCounter = tracker.nestedCampaignCounter,
                    allProducts = tracker.allUsedProducts,
                    subscriptionStatus = subscriptionStatus,
                    inAppStatus = inAppStatus,
                    authorizationStatus = authorizationStatus,
                    referrerId = referrerId
                )
            )
            // The source type (PLACEMENT, TRIGGER or EVENT) chosen by findCampaign travels with
            // the event id, and the limit checks here count impressions under keys that include a
            // source type.
            val impressionSource = ImpressionSource(event, campaignResponse.sourceType)
            // The request and the original campaign are recorded before the impression is
            // returned; only this path records a request, the silent search does not.
            CampaignImpression(activeCampaign, impressionSource, isDefaultCampaign, parameters).apply {
                tracker.trackCampaignRequest(this)
                tracker.trackOriginalCampaign(suitableCampaign)
            }
        } else {
            null
        }
    }

    /**
     * Search for available campaign without campaign request
     */
    fun getCampaignSilently(event: String, parameters: Map<String, Any?>?): Campaign? {
        // Same search order as provideCampaign except that inactive LTO campaigns are never
        // launched and there is no LTO fallback step.
        Logger.log("Search campaign silently for event: \"$event\"")

        // For event events should be tracked
        tracker.trackEvent(event)
        // isLtoLaunchAllowed = false makes findCampaign skip any LTO campaign that is not active
        // yet instead of launching it.
        var campaign = campaigns?.let { findCampaign(it, event, parameters, false, false) }
        if (campaign == null) {
            campaign = findCampaign(defaultCampaigns, event, parameters, true, false)
        }
        // Event tracking should be reverted
        tracker.revertEvent(event)

        // Returns only the campaign, not an impression, with its nested list narrowed in the same
        // way as in provideCampaign.
        return campaign?.campaign?.run {
            copyCampaign(nestedCampaigns = getActiveNestedCampaigns(
                campaign = this,
                context = context,
                nestedCounter = tracker.nestedCampaignCounter,
                allProducts = tracker.allUsedProducts,
                subscriptionStatus = subscriptionStatus,
                inAppStatus = inAppStatus,
                authorizationStatus = authorizationStatus,
                referrerId = referrerId
            ))
        }
    }

    /**
     * Matches by name only; false when no campaign is found. The event is counted and reverted
     * inside getCampaignSilently.
     */
    fun isCampaignAvailable(campaignName: String, event: String, parameters: Map<String, Any?>?): Boolean {
        Logger.log("Check if campaign \"$campaignName\" available for event: \"$event\"")
        return getCampaignSilently(event, parameters)?.name == campaignName
    }

    /**
     * Looks the offer up by event id alone, without any of the filters used in findCampaign.
     */
    private fun findActiveLTO(eventId: String): CampaignResponse? {
        val ltoCampaign = ltoCampaignManager.findActiveOfferBySpot(eventId)
        return if (ltoCampaign != null) {
            CampaignResponse(ltoCampaign, ImpressionSource.SourceType.PLACEMENT)
        } else {
            null
        }
    }

    /**
     * Returns the first campaign in list order that passes; the order of checks matters because a
     * placement or LTO spot match returns before the status, click and impression limits are
     * applied.
     */
    private fun findCampaign(
        allCampaigns: List<Campaign>,
        eventId: String,
        parameters: Map<String, Any?>?,
        isDefaultEventCampaigns: Boolean,
        isLtoLaunchAllowed: Boolean
    ): CampaignResponse? {
        // Fetched once per search and shared by every campaign in the loop.
        val limits = limitsHolder.getActiveLimits()
        allCampaigns.forEach { campaign ->
            if (campaign is UnsupportedCampaign) return@forEach
            Logger.log("Check campaign: \"${campaign.name}\"")

            // Referrer limit
            val referrerSuitable = campaign.info.referrerLimits.isCorresponds(referrerId)
            if (!referrerSuitable) {
                Logger.log("Suitable: FALSE - restricted by referrer (=$referrerId)")
                return@forEach
            }

            // if nested, should have active nested
            campaign.nestedCampaigns?.run {
                val activeNested = getActiveNestedCampaigns(
                    campaign = campaign,
                    context = context,
                    nestedCounter = tracker.nestedCampaignCounter,
                    allProducts = tracker.allUsedProducts,
                    subscriptionStatus = subscriptionStatus,
                    inAppStatus = inAppStatus,
                    authorizationStatus = authorizationStatus,
                    referrerId = referrerId
                )
                if (activeNested.isEmpty()) {
                    Logger.log("Suitable: FALSE - no active nested products.")
                    return@forEach
                }
            }

            // if purchaseLimits restricts product purchase
            val isPurchaseSuitable = campaign.info.purchaseLimits.isCorresponds(tracker.allUsedProducts)

            // Event has suitable "placement" - return campaign
            if (campaign.info.placements.contains(eventId)) {
                // if, purchase limits restricted - then try found next campaign
                if (campaign.hasPlacementPurchaseLimits()) {
                    val suitableMessage = if (isPurchaseSuitable) {
                        "Suitable: TRUE - on placement."
                    } else {
                        "Suitable: FALSE - restricted by purchased products."
                    }
                    Logger.log(suitableMessage)
                    if (isPurchaseSuitable) {
                        return CampaignResponse(campaign, ImpressionSource.SourceType.PLACEMENT)
                    }
                    return@forEach
                } else {
                    Logger.log("Suitable: TRUE - on placement.")
                    return CampaignResponse(campaign, ImpressionSource.SourceType.PLACEMENT)
                }
            }
            // Processing LTO campaign
            val isLtoCampaign = campaign is ILtoCampaign
            // An LTO campaign suitable for this spot is returned as a placement before purchase,
            // status and impression limits are checked.
            if (isLtoCampaign && ltoCampaignManager.isSuitableBySpot(campaign.name, eventId)) {
                Logger.log("Suitable: TRUE - on LTO spot.")
                return CampaignResponse(campaign, ImpressionSource.SourceType.PLACEMENT)
            }

            // If campaign purchase limits restricted - not suitable
            if (!isPurchaseSuitable) {
                Logger.log("Suitable: FALSE - restricted by purchased products.")
                return@forEach
            }

            // If campaign not processed via "placement" and global campaigns should not be used
            if (isDefaultEventCampaigns && !shouldUseDefaultEventCampaigns()) {
                Logger.log("Suitable: FALSE - checked only by placement.")
                return@forEach
            }

            // Global campaign clicks limits
            val campaignClicksIsValid = !campaign.isExceedClickLimits(tracker.getCampaignClicks(campaign.name, ClickCounterType.GLOBAL))
            if (!campaignClicksIsValid) {
                Logger.log("Suitable: FALSE - campaign click limits reached.")
                return@forEach
            }

            // Campaign subscription limit
            val isSubscriptionSuitable = campaign.info.subscriptionStatus.isCorresponded(subscriptionStatus)
            if (!isSubscriptionSuitable) {
                Logger.log("Suitable: FALSE - on subscription status.")
                return@forEach
            }

            // Campaign inApps status limits
            val isInAppSuitable = campaign.info.inAppStatus.isCorresponded(inAppStatus)
            if (!isInAppSuitable) {
                Logger.log("Suitable: FALSE - on inApp status.")
                return@forEach
            }

            // Campaign paying status limits
            val isPayingStatusSuitable = campaign.info.payingStatus.isCorresponded(subscriptionStatus, inAppStatus)
            if (!isPayingStatusSuitable) {
                Logger.log("Suitable: FALSE - on paying status.")
                return@forEach
            }

            // Campaign authorization status limits
            val isAuthorizationSuitable = campaign.info.authorizationStatus.isCorresponded(authorizationStatus)
            if (!isAuthorizationSuitable) {
                Logger.log("Suitable: FALSE - on authorization status.")
                return@forEach
            }

            // Campaign is relevant on current context
            val isRelevant = campaign.isRelevant(context)
            if (!isRelevant) {
                Logger.log("Suitable: FALSE - is not relevant.")
                return@forEach
            }

            // Watch reward count limit reached - this reward is unsuitable
            val rewardWatchLimitsAvailable = campaign.fitsRewardsGrantLimits(tracker.rewardsGrantedCounter)
            if (!rewardWatchLimitsAvailable) {
                Logger.log("Suitable: FALSE - reward watched limits reached.")
                return@forEach
            }

            // Free bonus grant limit reached - this bonus is unsuitable
            val bonusGrantLimitsAvailable = campaign.fitsBonusGrantLimits(tracker.bonusGrantedCounter)
            if (!bonusGrantLimitsAvailable) {
                Logger.log("Suitable: FALSE - free bonus limits reached.")
                return@forEach
            }

            // Both are computed before the LTO branch because a trigger that shows on start needs
            // them as well as the general path below.
            val isActualLimits = fitsGlobalLimits(limits) && fitsCampaignTypeLimits(limits, campaign.type)
            val isCampaignLimits = fitsImpressionLimits(campaign)

            // Processing LTO campaign
            if (isLtoCampaign && !ltoCampaignManager.isCampaignActive(campaign.name)) {

                // Launch LTO if required
                // Launch LTO campaign only when launching is allowed (not on silent search)
                if (!isLtoLaunchAllowed) {
                    Logger.log("Suitable: FALSE - non active LTO.")
                    return@forEach
                }

                val ltoCampaign = campaign as ILtoCampaign
                // Only used for the launch call and showOnStart; isSuitableByTrigger below looks
                // the same trigger up again by id.
                val trigger = ltoCampaign.getSuitableTrigger(eventId)
                // Trigger for this LTO should exist
                if (trigger == null) {
                    Logger.log("Suitable: FALSE - on lto trigger.")
                    return@forEach
                }

                // Suitable trigger should be returned
                if (isSuitableByTrigger(ltoCampaign, tracker.eventCounter, eventId, parameters)) {
                    // On launching failure - try to find next campaign
                    if (!ltoCampaignManager.launchCampaign(ltoCampaign, trigger)) {
                        Logger.log("Suitable: FALSE - lto can't be launched.")
                        return@forEach
                    } else {
                        Logger.log("Suitable: TRUE - lto launched.")
                        // After a successful launch the campaign is shown at once only when the
                        // trigger asks to show on start and the global, type, campaign and trigger
                        // limits all pass; otherwise the LTO stays launched and the search
                        // continues.
                        val showOnStart = trigger.showOnStart
                        val isActualTriggerLimits = fitsImpressionLimits(trigger, campaign.name, ImpressionSource.SourceType.TRIGGER)

                        // If LTO not required to be shown on start - return
                        // On start triggers limits should be directly checked
                        if (showOnStart && isActualLimits && isCampaignLimits && isActualTriggerLimits) {
                            return CampaignResponse(campaign, ImpressionSource.SourceType.TRIGGER)
                        }
                        return@forEach
                    }
                } else {
                    Logger.log("Suitable: FALSE - on lto trigger.")
                    return@forEach
                }
            }

            // Global and type limits come first, then the campaign's own limits, then the
            // per-activation limit, which applies only to active LTO campaigns.
            if (isActualLimits) {
                if (isCampaignLimits) {
                    if (isLtoCampaign && !ltoCampaignManager.fitsImpressionPerActivationLimit(campaign as ILtoCampaign)) {
                        Logger.log("Suitable: FALSE - lto campaign impressions per activation limits reached.")
                        return@forEach
                    }
                } else {
                    Logger.log("Suitable: FALSE - campaign impressions limits reached.")
                    return@forEach
                }
            } else {
                Logger.log("Suitable: FALSE - global impression limits reached.")
                return@forEach
            }

            // Final gate: the campaign must list this event and the event's own conditions must
            // pass, in which case the impression source is EVENT.
            return if (isSuitableByEvent(campaign, tracker.eventCounter, eventId, parameters)) {
                Logger.log("Suitable: TRUE - on event.")
                CampaignResponse(campaign, ImpressionSource.SourceType.EVENT)
            } else {
                Logger.log("Suitable: FALSE - on event.")
                return@forEach
            }
        }

        // Reached when no campaign in the list passed.
        return null
    }

    /**
     * All conditions: event, global, campaign, parameters
     */
    private fun isSuitableByEvent(campaign: Campaign, eventCounter: EventCounter, eventId: String, parameters: Map<String, Any?>?): Boolean {
        // The first event entry with this id is used; a campaign without one is not suitable by
        // event.
        val event = campaign.info.events.firstOrNull { it.id == eventId } ?: return false
        // Short-circuit AND: the position and parameter check runs first, and each limit is read
        // only if the previous one passed.
        return isEventSuitable(event, eventCounter, parameters)
           && fitsImpressionLimits(event, campaign.info.name, ImpressionSource.SourceType.EVENT)
           && fitsRewardGrantedLimits(event, campaign.info.name, ImpressionSource.SourceType.EVENT)
           && fitsBonusGrantedLimits(event, campaign.info.name, ImpressionSource.SourceType.EVENT)
           && fitsCampaignClickLimits(event, campaign.info.name, ImpressionSource.SourceType.EVENT)
    }

    /**
     * All conditions: event, global, campaign, parameters
     */
    private fun isSuitableByTrigger(campaign: ILtoCampaign, eventCounter: EventCounter, eventId: String, parameters: Map<String, Any?>?): Boolean {
        // Triggers use activation limits in place of the per-event impression limits used by
        // isSuitableByEvent.
        val trigger = campaign.ltoContext.triggers.firstOrNull { it.id == eventId } ?: return false
        return isEventSuitable(trigger, eventCounter, parameters)
           && fitsActivationLimits(trigger, campaign.info.name, trigger.id)
           && fitsRewardGrantedLimits(trigger, campaign.info.name, ImpressionSource.SourceType.TRIGGER)
           && fitsBonusGrantedLimits(trigger, campaign.info.name, ImpressionSource.SourceType.TRIGGER)
           && fitsCampaignClickLimits(trigger, campaign.info.name, ImpressionSource.SourceType.TRIGGER)
    }

    /**
     * True only while no configured list has been set at all; an empty list counts as set.
     */
    private fun shouldUseDefaultEventCampaigns(): Boolean {
        return campaigns == null
    }

    /**
     * Both the global interval since the last impression from a limited source and the per-session
     * count of EVENT impressions must pass.
     */
    private fun fitsGlobalLimits(limitsModel: FullLimitsModel): Boolean {
        val last = tracker.getLastImpressionTimestampByLimitedSource()
        val actualImpression = isIntervalExpired(limitsModel.globalIntervalSeconds, last)
        val currentEventImpressions = fitsImpressionByEventLimits(limitsModel.impressionsPerSession)
        return actualImpression && currentEventImpressions
    }

    /**
     * For types without configured intervals both interval checks pass, so only the count limits
     * in campaignTypeLimits can block.
     */
    private fun fitsCampaignTypeLimits(limitsModel: FullLimitsModel, campaignType: CampaignType): Boolean {
        val last = tracker.getLastImpressionTimestampByLimitedSource(campaignType)
        val actualImpressionType = isIntervalExpired(limitsModel.sessionImpressionsInterval(campaignType), last)
        val impressionTypeByCount = fitsCampaignTypeImpressionLimits(campaignType, limitsModel.campaignTypeLimits[campaignType])
        // get relative impression from events
        val relativeImpressions = getRelativeImpressionTimestamp(campaignType)
        val relativeImpressionType = isIntervalExpired(limitsModel.relativeImpressionInterval(campaignType), relativeImpressions)
        return actualImpressionType && relativeImpressionType && impressionTypeByCount
    }

    /**
     * Each limit adds up TRIGGER and EVENT impressions for the campaign; impressions from
     * placements are not counted against these limits.
     */
    private fun fitsImpressionLimits(campaign: Campaign): Boolean {
        val counter = tracker.impressionBySourceCounter
        val impressionLimitModel = campaign.info.impressionLimit
        val globalAvailable = fitsLimits(counter, ImpressionCounterType.GLOBAL, campaign.name, impressionLimitModel.globalLimit)
        val sessionAvailable = fitsLimits(counter, ImpressionCounterType.SESSION, campaign.name, impressionLimitModel.sessionLimit)
        val dailyAvailable = fitsLimits(counter, ImpressionCounterType.DAILY, campaign.name, impressionLimitModel.dailyLimit)
        val periodicAvailable = fitsImpressionPerPeriodLimits(campaign)
        return globalAvailable && sessionAvailable && dailyAvailable && periodicAvailable
    }

    /**
     * Worked example: with limit 5, two trigger plus two event impressions give 4 < 5 and pass,
     * while three plus two give 5 and fail; a null limit never blocks.
     */
    private fun fitsLimits(counter: ImpressionCounter, type: ImpressionCounterType, campaignName: String, limit: Int?): Boolean {
        if (limit == null) {
            return true
        }
        val triggerImpressions = counter.getValue(keyCampaignWithSourceType(campaignName, ImpressionSource.SourceType.TRIGGER), type)
        val eventImpressions = counter.getValue(keyCampaignWithSourceType(campaignName, ImpressionSource.SourceType.EVENT), type)
        return triggerImpressions + eventImpressions < limit
    }

    /**
     * The period check needs both a count and a length in minutes; if either is null there is no
     * period limit.
     */
    private fun fitsImpressionPerPeriodLimits(campaign: Campaign): Boolean {
        val impressionLimitModel = campaign.info.impressionLimit
        val periodicLimit = impressionLimitModel.periodLimit
        val periodMinutes = impressionLimitModel.periodInMinutes
        if (periodicLimit == null || periodMinutes == null) {
            return true
        }
        val triggerKey = keyCampaignWithSourceType(campaignName = campaign.name, type = ImpressionSource.SourceType.TRIGGER)
        val triggers = tracker.getCampaignImpressionsPerPeriod(keyCampaignId = triggerKey, periodInMinutes = periodMinutes)
        val eventKey = keyCampaignWithSourceType(campaignName = campaign.name, type = ImpressionSource.SourceType.EVENT)
        val events = tracker.getCampaignImpressionsPerPeriod(keyCampaignId = eventKey, periodInMinutes = periodMinutes)
        return (triggers + events) < periodicLimit
    }

    /**
     * Strict comparison: a delta exactly equal to the converted interval is still not expired. A
     * last timestamp of 0 gives a delta of the whole current time.
     */
    private fun isIntervalExpired(requiredInterval: Double?, lastImpressionTimestamp: Long): Boolean {
        if (requiredInterval == null) {
            return true
        }
        val delta = System.currentTimeMillis() - lastImpressionTimestamp
        val toMillis = requiredInterval.toMillis()
        return delta > toMillis
    }

    /**
     * Counts only EVENT-source impressions in the current session, across all campaigns.
     */
    private fun fitsImpressionByEventLimits(impressionsPerSession: Int?): Boolean {
        if (impressionsPerSession == null) {
            return true
        }
        return tracker.getSourceImpressions(ImpressionSource.SourceType.EVENT, ImpressionCounterType.SESSION) < impressionsPerSession
    }

    /**
     * All five checks are evaluated before being combined, and any one of them can block the type.
     */
    private fun fitsCampaignTypeImpressionLimits(campaignType: CampaignType, limitsModel: FullImpressionLimitsModel?): Boolean {
        if (limitsModel == null) {
            return true
        }
        val counter = tracker.sourcedCampaignTypeImpressionsCounter
        val triggerImpressionsGlobal = fitsCampaignTypeLimits(counter, ImpressionCounterType.GLOBAL, campaignType, limitsModel.globalLimit)
        val triggerImpressionsSession = fitsCampaignTypeLimits(counter, ImpressionCounterType.SESSION, campaignType, limitsModel.sessionLimit)
        val triggerImpressionsDaily = fitsCampaignTypeLimits(counter, ImpressionCounterType.DAILY, campaignType, limitsModel.dailyLimit)
        val triggerImpressionsPeriod = fitsCampaignTypePerPeriodLimits(campaignType, limitsModel)
        val triggerTempLimits = fitsCampaignTypeTempPeriodLimits(campaignType, limitsModel.tempLimits)
        return triggerImpressionsGlobal && triggerImpressionsSession && triggerImpressionsDaily && triggerImpressionsPeriod && triggerTempLimits
    }

    /**
     * Same TRIGGER plus EVENT sum as fitsLimits, but keyed by campaign type instead of campaign
     * name.
     */
    private fun fitsCampaignTypeLimits(counter: ImpressionCounter, counterType: ImpressionCounterType, campaignType: CampaignType, limit: Int?): Boolean {
        if (limit == null) {
            return true
        }
        val triggerImpressions = counter.getValue(keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.TRIGGER), counterType)
        val eventImpressions = counter.getValue(keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.EVENT), counterType)
        return triggerImpressions + eventImpressions < limit
    }

    private fun fitsCampaignTypePerPeriodLimits(campaignType: CampaignType, limitsModel: FullImpressionLimitsModel): Boolean {
        val periodicLimit = limitsModel.periodLimit
        val periodMinutes = limitsModel.periodMinutes
        if (periodicLimit == null || periodMinutes == null) {
            return true
        }
        val triggers = tracker.getCampaignImpressionsPerPeriod(
            keyCampaignId = keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.TRIGGER),
            periodInMinutes = periodMinutes
        )
        val events = tracker.getCampaignImpressionsPerPeriod(
            keyCampaignId = keyCampaignTypeWithSourceType(campaignType, ImpressionSource.SourceType.EVENT),
            periodInMinutes = periodMinutes
        )
        return (triggers + events) < periodicLimit
    }

    /**
     * Any temporary limit whose count has reached impressionsPerPeriod blocks the type; an empty
     * list never blocks.
     */
    private fun fitsCampaignTypeTempPeriodLimits(campaignType: CampaignType, limits: List<TempPeriodLimitsModel>): Boolean {
        limits.forEach { limit ->
            val limitId = limit.limitId
            val impressions = tracker.getCampaignTypeImpressionsForTempLimit(campaignType, limitId)
            if (impressions >= limit.impressionsPerPeriod) {
                return false
            }
        }
        return true
    }

    /**
     * The key includes the event id and source type, so the same event is counted separately when
     * it fires as an EVENT and as a TRIGGER.
     */
    private fun fitsImpressionLimits(event: Event, campaignName: String, sourceType: ImpressionSource.SourceType): Boolean {
        val campaignImpressionByEventCounter = tracker.campaignImpressionByEventCounter
        val key = keyCampaignWithSource(campaignName, event.id, sourceType)
        // Each limit must stay strictly above the count: with globalLimit 2 and two recorded
        // impressions the event fails.
        val eventGlobalImpressions = event.globalLimit?.run {
            this > campaignImpressionByEventCounter.getValue(key, ImpressionCounterType.GLOBAL)
        } ?: true
        val eventSessionImpressions = event.sessionLimit?.run {
            this > campaignImpressionByEventCounter.getValue(key, ImpressionCounterType.SESSION)
        } ?: true
        val eventDailyImpressions = event.dailyLimit?.run {
            this > campaignImpressionByEventCounter.getValue(key, ImpressionCounterType.DAILY)
        } ?: true
        // If periodInMinutes is null the inner let yields null and the elvis makes the check pass,
        // so a period limit without a length never blocks.
        val eventImpressionsPerPeriod = event.periodLimit?.run {
            event.periodInMinutes?.let {
                val impressions = tracker.getCampaignImpressionsPerPeriod(key, periodInMinutes = it)
                impressions < this
            }
        } ?: true
        return eventGlobalImpressions && eventSessionImpressions && eventDailyImpressions && eventImpressionsPerPeriod
    }

    /**
     * Activations are keyed by campaign name and trigger id; the same strict comparison as for
     * impressions applies to each of the four limits.
     */
    private fun fitsActivationLimits(event: Trigger, campaignName: String, activationKey: String): Boolean {
        val counter = tracker.ltoActivationsCounter
        val key = keyCampaignWithTrigger(campaignName, activationKey)
        val eventGlobalActivations = event.activationGlobalLimit?.run {
            this > counter.getValue(key, ActivationCounterType.GLOBAL)
        } ?: true
        val eventSessionActivations = event.activationSessionLimit?.run {
            this > counter.getValue(key, ActivationCounterType.SESSION)
        } ?: true
        val eventDailyActivations = event.activationDailyLimit?.run {
            this > counter.getValue(key, ActivationCounterType.DAILY)
        } ?: true
        val eventActivationsPerPeriod = event.activationPeriodLimit?.run {
            event.activationPeriodInMinutes?.let {
                val activations = tracker.getActivationsPerPeriod(key, periodInMinutes = it)
                activations < this
            }
        } ?: true
        return eventGlobalActivations && eventSessionActivations && eventDailyActivations && eventActivationsPerPeriod
    }

    /**
     * The event passes if its count matches any one of the global, version, session or daily
     * positions or the session-number rule, and its parameters also match.
     */
    private fun isEventSuitable(event: Event, eventCounter: EventCounter, parameters: Map<String, Any?>?): Boolean {
        return (
            eventCounter.fitsEventPosition(event, EventCounterType.GLOBAL)
                || eventCounter.fitsEventPosition(event, EventCounterType.VERSION)
                || eventCounter.fitsEventPosition(event, EventCounterType.SESSION)
                || eventCounter.fitsEventPosition(event, EventCounterType.DAILY)
                || eventCounter.fitsSessionEventPosition(event, storage.globalSessionCounter)
            ) && event.isMatchParams(parameters)
    }

    /**
     * Per-event reward grants keyed like impressions; each limit must be strictly greater than the
     * current count, and a null limit passes.
     */
    private fun fitsRewardGrantedLimits(event: Event, campaignName: String, sourceType: ImpressionSource.SourceType): Boolean {
        val counter = tracker.rewardsGrantedBySourceCounter
        val key = keyCampaignWithSource(campaignName, event.id, sourceType)
        val eventGlobalRewardsGranted = event.globalRewardLimit?.run {
            this > counter.getValue(key, RewardCounterType.GLOBAL)
        } ?: true
        val eventSessionRewardsGranted = event.sessionRewardLimit?.run {
            this > counter.getValue(key, RewardCounterType.SESSION)
        } ?: true
        val eventDailyRewardsGranted = event.dailyRewardLimit?.run {
            this > counter.getValue(key, RewardCounterType.DAILY)
        } ?: true
        return eventGlobalRewardsGranted && eventSessionRewardsGranted && eventDailyRewardsGranted
    }

    /**
     * Same structure as fitsRewardGrantedLimits, using the bonus grant counter.
     */
    private fun fitsBonusGrantedLimits(event: Event, campaignName: String, sourceType: ImpressionSource.SourceType): Boolean {
        val counter = tracker.bonusGrantedBySourceCounter
        val key = keyCampaignWithSource(campaignName, event.id, sourceType)
        val bonusGlobalRewardsGranted = event.globalBonusLimit?.run {
            this > counter.getValue(key, BonusCounterType.GLOBAL)
        } ?: true
        val bonusSessionRewardsGranted = event.sessionBonusLimit?.run {
            this > counter.getValue(key, BonusCounterType.SESSION)
        } ?: true
        val bonusDailyRewardsGranted = event.dailyBonusLimit?.run {
            this > counter.getValue(key, BonusCounterType.DAILY)
        } ?: true
        return bonusGlobalRewardsGranted && bonusSessionRewardsGranted && bonusDailyRewardsGranted
    }

    /**
     * Blocks once clicks reach the limit: with globalClickLimit 2 and two clicks the event fails;
     * no limit never blocks.
     */
    private fun fitsCampaignClickLimits(event: Event, campaignName: String, sourceType: ImpressionSource.SourceType): Boolean {
        val currentClicks = tracker.getCampaignClicksBySource(campaignName, event.id, sourceType, ClickCounterType.GLOBAL)
        return !(event.globalClickLimit != null && event.globalClickLimit!! <= currentClicks)
    }

    /**
     * Only interstitials use a relative timestamp; 0L for other types is paired with a null
     * interval from relativeImpressionInterval, so it is never compared.
     */
    private fun getRelativeImpressionTimestamp(campaignType: CampaignType): Long {
        return when (campaignType) {
            CampaignType.INTERSTITIAL -> tracker.getLastAdsImpressionTimestamp(rewardCampaignTypes)
            else -> 0L
        }
    }
}

/**
 * Returns the first trigger whose id equals the event id, or null when none does.
 */
internal fun ILtoCampaign.getSuitableTrigger(eventId: String) = ltoContext.triggers.firstOrNull { it.id == eventId }

/**
 * Only banners are subject to purchase limits when matched by placement in findCampaign.
 */
fun Campaign.hasPlacementPurchaseLimits() =
    when (type) {
        CampaignType.BANNER -> true
        else -> false
    }

/**
 * No configured params always match; configured params with none supplied never match; otherwise
 * every configured param must match the supplied map.
 */
fun Event.isMatchParams(params: Map<String, Any?>?): Boolean =
    when {
        this.params.isNullOrEmpty() -> true
        params.isNullOrEmpty() -> false
        else -> {
            this.params?.all { it.match(params) } == true
        }
    }

/**
 * Each configured limit is converted to Int and counts as reached once the counter equals or
 * exceeds it; an unset limit never blocks. Counters are keyed by campaign name only.
 */
internal fun ICampaign.fitsRewardsGrantLimits(counter: RewardGrantCounter) =
    !(info.rewardGrantLimits.global?.let { it.toInt() <= counter.getValue(info.name,
        RewardCounterType.GLOBAL) } ?: false) &&
            !(info.rewardGrantLimits.session?.let { it.toInt() <= counter.getValue(info.name,
                RewardCounterType.SESSION) } ?: false) &&
            !(info.rewardGrantLimits.daily?.let { it.toInt() <= counter.getValue(info.name,
                RewardCounterType.DAILY) } ?: false)

internal fun ICampaign.fitsBonusGrantLimits(counter: BonusGrantCounter) =
    !(info.bonusGrantLimits.global?.let { it.toInt() <= counter.getValue(info.name,
        BonusCounterType.GLOBAL) } ?: false) &&
            !(info.bonusGrantLimits.session?.let { it.toInt() <= counter.getValue(info.name,
                BonusCounterType.SESSION) } ?: false) &&
            !(info.bonusGrantLimits.daily?.let { it.toInt() <= counter.getValue(info.name,
                BonusCounterType.DAILY) } ?: false)

/**
 * An unset click limit never counts as exceeded.
 */
internal fun Campaign.isExceedClickLimits(clickCount: Int) =
    info.clickLimit?.let { clickCount >= it.toInt() } == true

/**
 * Only a promo campaign whose destination is a PromoApp can be irrelevant, and only while that
 * package is installed; every other campaign is relevant.
 */
internal fun Campaign.isRelevant(context: Context): Boolean {
    val dest = (this as? PromoCampaign)?.destination
    return if(this is PromoCampaign && dest is PromoApp) {
        !context.isAppInstalled(dest.packageName)
    } else
        true
}

/**
 * A campaign without a nested list yields an empty list; the filters run in order and stop at the
 * first one that fails for an entry.
 */
fun getActiveNestedCampaigns(
    campaign: Campaign,
    context: Context,
    nestedCounter: NestedCampaignCounter,
    allProducts: Set<String>,
    subscriptionStatus: SubscriptionState,
    inAppStatus: InAppStatus,
    authorizationStatus: AuthorizationStatus,
    referrerId: String?
): List<NestedCampaign> =
    campaign.nestedCampaigns?.filter {
        it.fitsPurchaseLimits(allProducts) &&
        it.fitsNestedLimits(nestedCounter) &&
        it.isRelevant(context) &&
        it.fitsFilters(
                subscriptionStatus,
                inAppStatus,
                authorizationStatus,
                referrerId,
                allProducts
        )
    } ?: emptyList()

/**
 * Only a non-consumable product that has already been used is excluded; every other product type
 * always passes.
 */
internal fun NestedCampaign.fitsPurchaseLimits(
        purchases: Set<String>
) = type != ProductType.NON_CONSUMABLE || !purchases.contains(productId)

/**
 * No limits object means no restriction; otherwise each of the global, session, daily and
 * activation limits blocks once its counter reaches it.
 */
internal fun NestedCampaign.fitsNestedLimits(counter: NestedCampaignCounter) =
    limits?.let {
        !(it.global?.let { it.toInt() <= counter.getValue(name, NestedCounterType.GLOBAL) } ?: false) &&
        !(it.session?.let { it.toInt() <= counter.getValue(name, NestedCounterType.SESSION) } ?: false) &&
        !(it.daily?.let { it.toInt() <= counter.getValue(name, NestedCounterType.DAILY) } ?: false) &&
        !(it.activation?.let { it.toInt() <= counter.getValue(name, NestedCounterType.ACTIVATION) } ?: false)
    } ?: true

/**
 * Each status filter passes when it is unset, while the referrer and purchase limits are always
 * checked.
 */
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
 * A cross-promo entry without an application bundle id is treated as not relevant; entries of
 * other types are always relevant.
 */
internal fun NestedCampaign.isRelevant(context: Context) = if(type == ProductType.CROSS_PROMO){
    application?.bundleId?.let {
        !context.isAppInstalled(it)
    } ?: false
} else true

/**
 * The current count for this counter type must fall inside the event's positioning; with no
 * positioning set it never matches. For example, start 2 and period 3 match a count of 5 because 5
 * - 2 is a multiple of 3.
 */
internal fun EventCounter.fitsEventPosition(event: Event, counter: EventCounterType) =
    getValue(event.id, counter).let {
        event.positioning(counter)?.contains(it) == true
    }

/**
 * Needs an eventInSession rule whose session range contains the global session number and whose
 * event range contains the event's count within the session.
 */
internal fun EventCounter.fitsSessionEventPosition(event: Event, sessionNum: Int) =
    event.eventInSession?.let {
        it.session?.contains(sessionNum) == true && it.event?.contains(getValue(event.id, EventCounterType.SESSION)) == true
    } == true

/**
 * Picks the positioning field that corresponds to the given counter type.
 */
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
 * Only interstitials have a per-type interval; null for other types makes isIntervalExpired pass.
 */
internal fun FullLimitsModel.sessionImpressionsInterval(type: CampaignType) =
    when(type) {
        CampaignType.INTERSTITIAL -> interstitialIntervalSeconds
        else -> null
    }

/**
 * Interval that interstitials keep after rewarded ads; other types get null and so no relative
 * interval check.
 */
internal fun FullLimitsModel.relativeImpressionInterval(type: CampaignType) =
    when(type) {
        CampaignType.INTERSTITIAL -> rewardedInterstitialIntervalSeconds
        else -> null
    }
