/*
 * Runs limited-time offers: it decides whether a campaign may launch into a spot, keeps the active
 * offers in memory and in storage, and ends them when their time runs out or when status,
 * purchase, reward, bonus or install events call for it. launchCampaign runs a chain of gate
 * checks, then activateNewOffer updates counters and adds an LtoInfo to activeOffers with a
 * main-thread completion timer. Every ending goes through removeActiveOffer and then
 * completeFinishedOffer, and saveActiveOffers then writes the list on an IO thread. State shared
 * between calls lives in activeOffers, the timers in completeOfferCallbacks, and the counters and
 * timestamps in prefs. Call setup before relying on activeOffers, so that saved offers are
 * restored or completed.
 */
package com.talvotix.sdk.core.lto

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import com.talvotix.sdk.core.CampaignsTracker
import com.talvotix.sdk.core.fitsRewardsGrantLimits
import com.talvotix.sdk.core.getSuitableTrigger
import com.talvotix.sdk.core.isRelevant
import com.talvotix.sdk.counter.ActivationCounter
import com.talvotix.sdk.counter.ActivationCounterType
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.counter.keyCampaignWithTrigger
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.DefaultContentItem
import com.talvotix.sdk.model.ICampaignWithProducts
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.LtoBonusCampaign
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.LtoPromoCampaign
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.Spot
import com.talvotix.sdk.model.Trigger
import com.talvotix.sdk.model.VersionLimit
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.VersionNumber
import com.talvotix.sdk.utils.extensions.versionName
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Changes to activeOffers are announced through the public subjects, and limits carried across
 * activations are kept in prefs.
 */
internal class LtoCampaignManager(
    private val context: Context,
    private val campaignsTracker: CampaignsTracker,
    private val prefs: LtoPrefsStorage,
) {

    /**
     * Each assignment re-checks active offers against the new list, and null counts as an empty
     * list. An offer with no matching campaign is left unchanged.
     */
    var campaigns: List<ILtoCampaign>? = null
        set(value) {
            field = value
            checkActiveOfferCampaignUpdates(value.orEmpty())
        }

    /**
     * Each of these predicates is true only when the offer's campaign defines the condition and it
     * no longer matches the current state. A missing campaign or condition gives null, and null ==
     * false is false, so the offer is kept.
     */
    private val subsStatusCompletePredicate: (LtoInfo) -> Boolean = { lto ->
        lto.campaign?.info?.subscriptionStatus?.isCorresponded(subscriptionStatus) == false
    }

    private val inAppStatusCompletePredicate: (LtoInfo) -> Boolean = { lto ->
        lto.campaign?.info?.inAppStatus?.isCorresponded(inAppStatus) == false
    }

    private val payingStatusCompletePredicate: (LtoInfo) -> Boolean = { lto ->
        lto.campaign?.info?.payingStatus?.isCorresponded(subscriptionStatus, inAppStatus) == false
    }

    private val authStatusCompletePredicate: (LtoInfo) -> Boolean = { lto ->
        lto.campaign?.info?.authorizationStatus?.isCorresponded(authorizationStatus) == false
    }

    /**
     * The purchase limits are checked against every product the tracker has recorded as used.
     */
    private val purchaseCompletePredicate: (LtoInfo) -> Boolean = { lto ->
        lto.campaign?.info?.purchaseLimits?.isCorresponds(campaignsTracker.allUsedProducts) == false
    }

    /**
     * activateNewOffer looks up an entry by spot name and uses its filename as the new offer's
     * default spot image.
     */
    var defaultContent: List<DefaultContentItem> = emptyList()

    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            val prevValue = field
            field = value

            // Offers are completed only when the value really changes. The paying status depends
            // on both subscription and in-app state, so both setters also test
            // payingStatusCompletePredicate.
            if (prevValue != value) {
                completeActiveOffersIf { subsStatusCompletePredicate(it) || payingStatusCompletePredicate(it) }
            }
        }

    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            val prevValue = field
            field = value

            if (prevValue != value) {
                completeActiveOffersIf { inAppStatusCompletePredicate(it) || payingStatusCompletePredicate(it) }
            }
        }

    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            val prevValue = field
            field = value

            if (prevValue != value) {
                // Authorization affects only authStatusCompletePredicate, so only that predicate
                // is tested here.
                completeActiveOffersIf(authStatusCompletePredicate)
            }
        }

    /**
     * BehaviorSubject hands the latest list to each new subscriber. removeActiveOffer and
     * updateActiveOffer emit here after each change, and the add path emits through
     * addActiveOfferWithUpdate.
     */
    val updatedActiveOffersSubject: Subject<List<LtoInfo>> = BehaviorSubject.create()

    /**
     * ReplaySubject keeps every completed offer, so even late subscribers receive all completions
     * since creation.
     */
    val completeOfferSubject: Subject<LtoInfo> = ReplaySubject.create()

    /**
     * These PublishSubjects deliver only to subscribers present at the moment of emission.
     */
    val offerAddedSubject: Subject<LtoInfo> = PublishSubject.create()
    val offerUpdatedSubject: Subject<LtoInfo> = PublishSubject.create()
    val offerRemovedSubject: Subject<LtoInfo> = PublishSubject.create()

    private val activationsCounter = ActivationCounter(prefs)
    /**
     * Filters and lookups iterate over a snapshot of this CopyOnWriteArrayList, so
     * completeActiveOffersIf can remove items after filtering without concurrent-modification
     * errors.
     */
    val activeOffers: CopyOnWriteArrayList<LtoInfo> = CopyOnWriteArrayList()

    private val storage: LtoCampaignsStorage = LtoCampaignsStorage(context)

    /**
     * Completion runnables run on the main thread, whatever thread scheduled them.
     */
    private val completeHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by campaign name. Rescheduling the same name overwrites the entry after cancelling the
     * previous runnable.
     */
    private val completeOfferCallbacks = HashMap<String?, Runnable>()

    /**
     * Reads the version name fresh on each call.
     */
    private fun getAppVersion(): VersionNumber = VersionNumber(context.versionName)

    fun setup() {
        Logger.log("LTO setup()")
        loadExistingOffers()
    }

    /**
     * Clears the stored counters and saved offers. The in-memory activeOffers and any pending
     * timers are left as they are.
     */
    fun reset() {
        prefs.reset()
        storage.reset()
    }

    fun onForeground() {
        // Applies the same rules used on load, so offers whose end time or conditions lapsed while
        // the app was in the background are completed.
        completeActiveOffersIf { shouldBeCompleted(it) }
    }

    fun onBackground() {
    }

    fun isCampaignActive(campaignName: String): Boolean =
        activeOffers.any { it.campaignName == campaignName }

    /**
     * False when no active offer has that campaign name. The spot of the first match is compared
     * with the given spot.
     */
    fun isSuitableBySpot(campaignName: String, spot: String): Boolean =
        activeOffers.find { it.campaignName == campaignName }?.spot == spot

    /**
     * Null when no active offer holds the spot.
     */
    fun findActiveOfferBySpot(spot: String): Campaign? =
        activeOffers.find { it.spot == spot }?.campaign as Campaign?

    fun fitsImpressionPerActivationLimit(campaign: ILtoCampaign): Boolean =
        campaign.ltoContext.impressionPerActivationLimit?.let {
            // Example: with a limit of 3 and 2 impressions recorded since activation, 2 < 3 holds.
            // At 3 impressions the campaign no longer fits.
            prefs.getImpressionsPerActivation(campaign.offerName) < it
        } ?: true //true - if limit isn't defined

    /**
     * Completes client side active LTO campaign
     *
     * @param campaign - LTO campaign name to complete
     */
    fun completeLtoCampaign(campaign: String) {
        // Matches by campaign name. If no active offer has that name, nothing is removed or saved.
        completeActiveOffersIf { offer -> offer.campaignName == campaign }
    }

    fun onProductPurchase(productId: String) {
        completeActiveOffersIf { lto ->
            val campaign = lto.campaign
            // A null campaign or flag means false. The offer then ends only through the
            // purchase-limit predicate.
            val stopOnProductPurchase = campaign?.ltoContext?.stopOnProductPurchase ?: false

            // Example: with stopOnProductPurchase true and products {a, b}, buying b completes the
            // offer. Buying c completes it only if the purchase limits now fail.
            return@completeActiveOffersIf purchaseCompletePredicate(lto)
                    || (stopOnProductPurchase && campaign?.getProductIds()?.contains(productId) ?: false)
        }
    }

    fun onRewardGranted(productId: String) {
        completeActiveOffersIf { lto ->
            val campaign = lto.campaign

            // Only offers whose campaign sells this product are considered. All others are kept
            // whatever their limits say.
            if (campaign?.getProductIds()?.contains(productId) != true)
                return@completeActiveOffersIf false

            // Takes the first nested campaign tied to the granted product. Only a Campaign can
            // have nested campaigns.
            val nestedCampaign = (campaign as? Campaign)?.nestedCampaigns?.firstOrNull { it.productId == productId }
            val overAfterWatchLimit = nestedCampaign?.rewardOverAfterWatchLimit
            // Example: with rewardOverAfterWatchLimit 3 and a nested activation count of 3, 3 <= 3
            // completes the offer. A null or non-positive limit disables this check.
            val nestedWatchCountIsOverLimit =
                nestedCampaign != null && overAfterWatchLimit != null && overAfterWatchLimit > 0 &&
                        (overAfterWatchLimit <= campaignsTracker.nestedCampaignCounter.getValue(
                    nestedCampaign.name,
                    NestedCounterType.ACTIVATION
                )
                        )

            val stopRewardAfterWatchingCount =
                campaign.ltoContext?.stopRewardAfterWatchingCount

            // Example: with stopRewardAfterWatchingCount 2 and 2 grants recorded since this
            // activation, the offer ends. Zero or null disables the check.
            val stopRewardAfterWatchingCountIsOverLimit =
                stopRewardAfterWatchingCount != null && stopRewardAfterWatchingCount > 0 &&
                        prefs.getRewardGrantsPerActivation(campaign.offerName) >= stopRewardAfterWatchingCount

            // This checks the campaign's overall grant limits against the tracker's counter.
            // Failing them also ends the offer.
            val fitRewardLimits = campaign.fitsRewardsGrantLimits(campaignsTracker.rewardsGrantedCounter)

            return@completeActiveOffersIf stopRewardAfterWatchingCountIsOverLimit
                    || !fitRewardLimits
                    || nestedWatchCountIsOverLimit
        }
    }

    fun onBonusGranted(productId: String) {
        // Only bonus campaigns that include the granted product end here.
        completeActiveOffersIf { lto ->
            lto.campaign is LtoBonusCampaign
                    && lto.campaign.getProductIds().contains(productId)
        }
    }

    fun onNewPackageInstall(packageName: String) {
        // Only promo campaigns whose destination is an app with this package name end.
        completeActiveOffersIf { lto ->
            ((lto.campaign as? LtoPromoCampaign)?.destination as? PromoApp)?.packageName == packageName
        }
    }

    /**
     * The checks run in a fixed order, and the first failure logs and returns false before any
     * counter or list is touched. Only after every check passes are period counters reset and the
     * offer started.
     */
    fun launchCampaign(campaign: ILtoCampaign, trigger: Trigger): Boolean {
        Logger.log("LTO launch check.")
        // A null flag counts as a normal launch.
        val hasPriority = trigger.isPriorityLaunch ?: false

        val spot = findSpot(campaign, hasPriority)

        if (spot == null) {
            Logger.log("LTO launch canceled: no available spots.")
            return false
        }

        // Another offer with the same tag in a different spot blocks the launch.
        if (hasSameActiveOffer(campaign.ltoContext.tag.name, spot)) {
            Logger.log("LTO launch canceled: has active offer same type:${campaign.ltoContext.tag.name}")
            return false
        }

        if (!hasSuitableLaunchTime(campaign)) {
            Logger.log("LTO launch canceled: invalid lto launch time.")
            return false
        }

        if (!isConformActivationLimits(campaign)) {
            Logger.log("LTO launch canceled: on activation limit.")
            return false
        }

        if (!isConformAppVersionLimits(campaign, getAppVersion())) {
            Logger.log("LTO launch canceled: on app version limits. current=${getAppVersion()}")
            return false
        }

        if (!isActivationIntervalExpired(campaign)) {
            Logger.log("LTO launch canceled: on activation interval.")
            return false
        }

        if (!isConformActivationPeriod(campaign)) {
            Logger.log("LTO launch canceled: outside activation period.")
            return false
        }

        if (!isConformActivationsPerPeriodLimit(campaign)) {
            Logger.log("LTO launch canceled: on activations limit per period.")
            return false
        }

        // Stale period counters are reset before activateNewOffer increments them, so this
        // activation is counted in the current period.
        checkActivationPeriod(campaign, trigger)

        if (hasPriority)
            startPriorityLto(campaign, spot, trigger)
        else
            startLto(campaign, spot, trigger)

        return true
    }

    /**
     * Restored offers are added one by one, each getting a completion timer. Offers to complete
     * are never added, so only completeFinishedOffer runs for them, and a save then drops them
     * from storage.
     */
    private fun loadExistingOffers() {
        Logger.log("LTO load existing offers")

        val loadedOffers = storage.loadActiveOffers()

        if (loadedOffers.isEmpty()) {
            Logger.log("LTO no saved offers found")
            return
        }

        Logger.log("LTO saved offers count=${loadedOffers.size}")

        val completedOffers = mutableListOf<LtoInfo>()

        for (offer: LtoInfo in loadedOffers) {
            val shouldBeCompleted = shouldBeCompleted(offer)

            if (shouldBeCompleted) {
                Logger.log("LTO Offer ${offer.campaignName} will be completed.")
                completedOffers.add(offer)
            } else {
                Logger.log("LTO Offer ${offer.campaignName} will be restored.")
                addActiveOffer(offer)
            }
        }

        // Published even when every loaded offer was completed, so subscribers get the initial
        // list, which may be empty.
        updatedActiveOffersSubject.onNext(activeOffers)

        if (completedOffers.isEmpty())
            return

        for (offer: LtoInfo in completedOffers) {
            completeFinishedOffer(offer)
        }

        saveActiveOffers()
    }

    private fun shouldBeCompleted(lto: LtoInfo): Boolean {
        // Example: an offer ending at 10:00 checked at 10:05 is over. An offer ending exactly now
        // is not.
        val isTimeOver = { lto: LtoInfo -> lto.endTimeMillis < System.currentTimeMillis() }

        // Only Campaign instances are checked for relevance. Other offer types are never
        // irrelevant here.
        val isIrrelevant = { lto: LtoInfo ->
            (lto.campaign as? Campaign)?.let {
                !it.isRelevant(context)
            } ?: false
        }

        // An offer with no app version limit never fails this check.
        val isInConform: (LtoInfo) -> Boolean = { lto ->
            lto.campaign?.ltoContext?.appVersionLimit?.let {
                !isConform(it, getAppVersion())
            } ?: false
        }

        // A single matching reason is enough to complete the offer.
        return listOf<(LtoInfo) -> Boolean>(
            isTimeOver,
            subsStatusCompletePredicate,
            inAppStatusCompletePredicate,
            payingStatusCompletePredicate,
            authStatusCompletePredicate,
            purchaseCompletePredicate,
            isIrrelevant,
            isInConform,
        ).any { it(lto) }
    }

    /**
     * Returns the first spot in the campaign's order that no active offer holds. With priority and
     * no free spot, it returns the first spot held by a non-priority offer, where null priority
     * counts as non-priority. Example: spots [A, B] both busy, with B held by a normal offer,
     * gives B.
     */
    private fun findSpot(campaign: ILtoCampaign, hasPriority: Boolean): Spot? {
        val spots = campaign.ltoContext.spots
        if (spots.isEmpty())
            return null

        val busySpots = activeOffers.map { it.spot }.toSet()

        val freeSpot = spots.firstOrNull { !busySpots.contains(it.name) }

        if (hasPriority && freeSpot == null) {
            return spots.firstOrNull { spot ->
                activeOffers.any {
                    it.spot == spot.name && it.hasPriority != true
                }
            }
        }
        return freeSpot
    }

    /**
     * Pairs offers with campaigns by offerName and builds a copy with the new campaign and an end
     * time recomputed from the original start. Offers that cannot be updated are skipped. Only
     * copies whose badge, end time or priority differ are returned.
     */
    private fun findUpdatedOffers(activeOffers: List<LtoInfo>, campaigns: List<ILtoCampaign>): List<LtoInfo> {
        val updatedOffers = mutableListOf<LtoInfo>()

        for (offer: LtoInfo in activeOffers) {
            val respectiveCampaign = campaigns.firstOrNull { it.offerName == offer.campaignName }

            if (respectiveCampaign == null || !respectiveCampaign.ltoContext.canBeUpdatedWhileActive) {
                Logger.log("Skip update LTO=${respectiveCampaign?.offerName}")
                continue
            }

            // Priority follows the launching trigger if the new campaign still has it with a
            // priority flag. Otherwise the previous value stays.
            val hasPriority = offer.launchedTrigger?.let { triggerId ->
                val trigger = respectiveCampaign.getSuitableTrigger(triggerId)
                trigger?.isPriorityLaunch ?: offer.hasPriority
            } ?: offer.hasPriority

            val updatedOffer = offer.copy(
                campaign = respectiveCampaign,
                offerEndTime = calculateOfferEndTime(respectiveCampaign, offer.startTimeMillis),
                hasPriority = hasPriority
            )

            val isBadgeChanged = offer.badgeCreative != updatedOffer.badgeCreative
            val isEndDateChanged = offer.endTimeMillis != updatedOffer.endTimeMillis
            val isPriorityChanged = offer.hasPriority != updatedOffer.hasPriority

            val shouldUpdate = isBadgeChanged || isEndDateChanged || isPriorityChanged

            if (shouldUpdate) {
                Logger.log("Update LTO=${updatedOffer.campaignName}")
                updatedOffers.add(updatedOffer)
            }
        }

        return updatedOffers
    }

    /**
     * The displaced offer is removed before activation so its spot is free. It is completed only
     * after the new offer is added, so completion listeners see the replacement already active.
     */
    private fun startPriorityLto(campaign: ILtoCampaign, spot: Spot, trigger: Trigger) {
        Logger.log("LTO startPriorityLto() offer=${campaign.offerName}")

        // find the offer occupying the spot, it gets replaced
        val completedOffer = activeOffers.find { it.spot == spot.name }

        if (completedOffer != null) {
            Logger.log("LTO complete offer by priority started: completedOffer=${completedOffer.campaignName}")
            removeActiveOffer(completedOffer)
        }

        activateNewOffer(campaign, spot.name, trigger.id, true)

        if (completedOffer != null) {
            completeFinishedOffer(completedOffer)
        }

        saveActiveOffers()
    }

    /**
     * The list is logged now, but storage receives the live list only when the callable runs on
     * the IO scheduler. The result is not used.
     */
    private fun saveActiveOffers() {
        Logger.log("LTO save active offers=${activeOffers.joinToString { it.campaignName }}")

        Single.fromCallable {
            storage.saveOffers(activeOffers)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Two independent resets happen here. The campaign-level period counter resets when the last
     * activation came before the current period start. The trigger-level counter and its timestamp
     * reset once the trigger's window has elapsed.
     */
    private fun checkActivationPeriod(campaign: ILtoCampaign, trigger: Trigger) {
        val activationPeriodStartTimeMillis = campaign.ltoContext.periodLimit?.startTimeMillis
        val lastActivationTime = prefs.getLastActivationTime(campaign.offerName)

        // A zero time means the campaign was never activated, so there is nothing to reset.
        if (lastActivationTime > 0 && activationPeriodStartTimeMillis != null && lastActivationTime < activationPeriodStartTimeMillis) {
            activationsCounter.reset(ActivationCounterType.PERIOD, campaign.offerName)
        }

        val keyWithTrigger = keyCampaignWithTrigger(campaign.offerName, trigger.id)

        val lastActivationTimeTrigger = prefs.getLastActivationTime(keyWithTrigger)

        val activationPeriodInMillis = trigger.activationPeriodInMinutes?.let {
            TimeUnit.MINUTES.toMillis(it.toLong())
        }

        // Example: with a 60-minute period and the last trigger activation at t, at t+61 min the
        // counter resets. The timestamp goes to 0 so activateNewOffer starts a new window.
        if (lastActivationTimeTrigger > 0 && activationPeriodInMillis != null && System.currentTimeMillis() > lastActivationTimeTrigger + activationPeriodInMillis) {
            activationsCounter.reset(ActivationCounterType.PERIOD, keyWithTrigger)
            prefs.setLastActivationTime(keyWithTrigger, 0)
        }
    }

    private fun startLto(campaign: ILtoCampaign, spot: Spot, trigger: Trigger) {
        Logger.log("LTO startLto() offer=${campaign.offerName}")

        activateNewOffer(campaign, spot.name, trigger.id, false)

        saveActiveOffers()
    }

    private fun activateNewOffer(campaign: ILtoCampaign, spotName: String, triggerId: String, hasPriority: Boolean) {
        // Per-activation impression and reward-grant counts start at zero for each new activation.
        prefs.resetCountersPerActivation(campaign.offerName)

        val activationTime = System.currentTimeMillis()

        prefs.setLastActivationTime(campaign.offerName, activationTime)

        // Counters rise both for the offer and for the offer-plus-trigger key checked by the
        // period logic.
        activationsCounter.incrementAll(campaign.offerName)

       val keyTrigger = keyCampaignWithTrigger(campaign.offerName, triggerId)

        activationsCounter.incrementAll(keyTrigger)

        // The trigger timestamp is set only when zero, so it marks the start of the trigger's
        // window rather than its latest activation.
        if (prefs.getLastActivationTime(keyTrigger) == 0L)
            prefs.setLastActivationTime(keyTrigger, activationTime)

        val defaultBackground = defaultContent.firstOrNull { it.name == spotName }

        val info = buildLtoInfo(
            campaign,
            spotName,
            defaultBackground?.filename,
            activationTime,
            hasPriority,
            triggerId
        )

        addActiveOfferWithUpdate(info)
    }

    /**
     * Both restored and newly started offers get their completion timer here.
     */
    @Synchronized
    private fun addActiveOffer(lto: LtoInfo) {
        activeOffers.add(lto)
        offerAddedSubject.onNext(lto)
        scheduleOfferCompletion(lto)
    }

    @Synchronized
    private fun addActiveOfferWithUpdate(lto: LtoInfo) {
        addActiveOffer(lto)
        updatedActiveOffersSubject.onNext(activeOffers)
    }

    /**
     * Replaces the offer with the same campaign name and reschedules its timer for the possibly
     * new end time. The previous timer is cancelled inside scheduleOfferCompletion.
     */
    @Synchronized
    private fun updateActiveOffer(lto: LtoInfo) {
        activeOffers.removeAll { it.campaignName == lto.campaignName }
        activeOffers.add(lto)
        offerUpdatedSubject.onNext(lto)
        updatedActiveOffersSubject.onNext(activeOffers)
        scheduleOfferCompletion(lto)
    }

    /**
     * Leaves the timer in place. Callers follow with completeFinishedOffer, which cancels it.
     */
    @Synchronized
    private fun removeActiveOffer(lto: LtoInfo) {
        activeOffers.removeAll { it.campaignName == lto.campaignName }
        offerRemovedSubject.onNext(lto)
        updatedActiveOffersSubject.onNext(activeOffers)
    }

    /**
     * Cancels the timer, resets nested and per-activation counters, and records the completion
     * time that isActivationIntervalExpired measures from. The time is capped at the end time: an
     * offer ending at 10:00 but processed at 12:00 is recorded as 10:00.
     */
    private fun completeFinishedOffer(offer: LtoInfo) {
        Logger.log("LTO onOfferCompleted() offer=${offer.campaignName}")

        cancelScheduledCompletion(offer.campaignName)

        val campaign = offer.campaign as? Campaign

        campaign?.nestedCampaigns?.forEach {
            campaignsTracker.resetActivationCounters(it.name)
        }

        prefs.resetCountersPerActivation(offer.campaignName)

        val completionTime = minOf(System.currentTimeMillis(), offer.endTimeMillis)

        prefs.setLastCompletionTime(offer.campaignName, completionTime)

        completeOfferSubject.onNext(offer)
    }

    private fun scheduleOfferCompletion(lto: LtoInfo) {
        cancelScheduledCompletion(lto.campaignName)

        // If the end time has passed, the delay is negative, and Handler runs the runnable as soon
        // as possible.
        val delay = lto.endTimeMillis - System.currentTimeMillis()

        // The runnable holds the LtoInfo as scheduled, but removal matches by campaign name.
        val runnable = Runnable {
            removeActiveOffer(lto)
            completeFinishedOffer(lto)
            saveActiveOffers()
        }

        val token = lto.campaignName

        if (token == null) {
            completeHandler.postDelayed(runnable, delay)
        } else {
            HandlerCompat.postDelayed(completeHandler, runnable, token, delay)
        }

        completeOfferCallbacks[lto.campaignName] = runnable
    }

    /**
     * HashMap accepts a null key, so a null campaign name can still look up a runnable.
     */
    private fun cancelScheduledCompletion(campaignName: String?) {
        completeOfferCallbacks[campaignName]?.let {
            completeHandler.removeCallbacks(it)
        }
    }

    /**
     * Matches are found first, then all are removed (each removal emits the list), then all are
     * completed. Completion listeners therefore see a list without these offers. Nothing is saved
     * when nothing matched.
     */
    private fun completeActiveOffersIf(condition: (LtoInfo) -> Boolean) {
        val completedOffers = activeOffers.filter { condition(it) }

        for (offer in completedOffers) {
            Logger.log("LTO complete offer: ${offer.campaignName}")
            removeActiveOffer(offer)
        }

        for (offer in completedOffers)
            completeFinishedOffer(offer)

        if (completedOffers.isNotEmpty())
            saveActiveOffers()
    }

    /**
     * Changed offers are either replaced in place or removed. The list is saved before the removed
     * ones are completed.
     */
    private fun checkActiveOfferCampaignUpdates(campaigns: List<ILtoCampaign>) {
        Logger.log("LTO check active offers campaign updates")

        val updatedOffers = findUpdatedOffers(activeOffers, campaigns)

        if (updatedOffers.isEmpty()) {
            Logger.log("LTO no active offer updates")
            return
        }

        val completedUpdatedOffers = mutableListOf<LtoInfo>()

        for (offer: LtoInfo in updatedOffers) {
            // The updated copy is tested, so a new end time or new campaign conditions decide the
            // outcome.
            val completion = shouldBeCompleted(offer)

            if (completion) {
                Logger.log("LTO offer ${offer.campaignName} will be completed")
                completedUpdatedOffers.add(offer)

                removeActiveOffer(offer)
            } else {
                Logger.log("LTO offer ${offer.campaignName} will be updated")
                updateActiveOffer(offer)
            }
        }

        saveActiveOffers()

        for (offer in completedUpdatedOffers) {
            completeFinishedOffer(offer)
        }
    }

    private fun buildLtoInfo(
        campaign: ILtoCampaign,
        spot: String,
        defaultSpotImage: String?,
        startTimeMillis: Long,
        hasPriority: Boolean,
        triggerId: String
    ) = LtoInfo(
        campaignName = campaign.offerName,
        spot = spot,
        defaultSpotImage = defaultSpotImage,
        startTimeMillis = startTimeMillis,
        campaign = campaign,
        offerEndTime = calculateOfferEndTime(campaign, startTimeMillis),
        hasPriority = hasPriority,
        launchedTrigger = triggerId
    )

    /**
     * Times are compared in seconds with strict bounds. Example: with startTimeLimitSec 1000, a
     * launch at second 1000 is refused and at 1001 allowed. Any missing bound is ignored.
     */
    private fun hasSuitableLaunchTime(campaign: ILtoCampaign): Boolean {
        val currentTime = System.currentTimeMillis() / 1000

        val isCorrectStartTime = campaign.ltoContext.startTimeLimitSec?.let { currentTime > it } ?: true
        val isCorrectEndTime = campaign.ltoContext.endTimeLimitSec?.let { currentTime < it } ?: true
        val isCorrectForcedFinishTime = campaign.ltoContext.forcedFinishTimeSec?.let { currentTime < it } ?: true

        return isCorrectStartTime && isCorrectEndTime && isCorrectForcedFinishTime
    }

    /**
     * Counts must stay strictly below the limits. Example: a daily limit of 2 with 2 activations
     * today refuses the launch.
     */
    private fun isConformActivationLimits(campaign: ILtoCampaign): Boolean {
        val isConformGlobal = campaign.ltoContext.activationLimit?.let {
            it > activationsCounter.getValue(
                campaign.offerName,
                ActivationCounterType.GLOBAL
            )
        } ?: true
        val isConformDaily = campaign.ltoContext.dailyActivationLimit?.let {
            it > activationsCounter.getValue(
                campaign.offerName,
                ActivationCounterType.DAILY
            )
        } ?: true

        return isConformGlobal && isConformDaily
    }

    private fun isConformAppVersionLimits(campaign: ILtoCampaign, number: VersionNumber): Boolean = campaign.ltoContext.appVersionLimit?.let {
        isConform(it, number)
    } ?: true

    /**
     * Each bound is checked only when set, so a limit with neither bound accepts every version.
     */
    private fun isConform(limit: VersionLimit, number: VersionNumber): Boolean {
        val fitsVersionFrom = limit.versionFrom?.let { number.isAtLeast(it) } ?: true
        val fitsVersionTo = limit.versionTo?.let { number.isNotMore(it) } ?: true

        return fitsVersionFrom && fitsVersionTo
    }

    /**
     * Example: with activationDelay 3,600,000 and the last completion 30 minutes ago, the interval
     * of 1,800,000 is too short.
     */
    private fun isActivationIntervalExpired(campaign: ILtoCampaign): Boolean {
        val interval = System.currentTimeMillis() - prefs.getLastCompletionTime(campaign.offerName)
        return interval > campaign.ltoContext.activationDelay
    }

    /**
     * Both ends are exclusive, so launching exactly at the period start or end is refused.
     */
    private fun isConformActivationPeriod(campaign: ILtoCampaign): Boolean {
        val periodLimit = campaign.ltoContext.periodLimit ?: return true

        val currentTime = System.currentTimeMillis()

        val isBefore = currentTime <= periodLimit.startTimeMillis
        val isAfter = currentTime >= periodLimit.endTimeMillis

        return !isBefore && !isAfter
    }

    private fun isConformActivationsPerPeriodLimit(campaign: ILtoCampaign): Boolean {
        val periodLimit = campaign.ltoContext.periodLimit ?: return true
        val maxActivations = periodLimit.activationLimit ?: return true

        val lastActivation = prefs.getLastActivationTime(campaign.offerName)

        // A last activation before the period start belongs to an earlier period, so the limit is
        // not reached yet.
        if (lastActivation < periodLimit.startTimeMillis)
            return true

        val currentActivations = activationsCounter.getValue(
            campaign.offerName,
            ActivationCounterType.PERIOD
        )

        return currentActivations < maxActivations
    }

    /**
     * Only offers in other spots are compared by tag. The offer in the target spot, which a
     * priority launch would replace, does not block.
     */
    private fun hasSameActiveOffer(tagName: String, spot: Spot): Boolean {
        val activeOfferTypes = activeOffers
            .filter { it.spot != spot.name }
            .map { it.campaign?.ltoContext?.tag?.name }

        if (activeOfferTypes.isEmpty())
            return false

        return activeOfferTypes
            .any { it == tagName }
    }

    /**
     * Example: start 1,000,000 with duration 600,000 gives 1,600,000. forcedFinishTimeSec 1,500
     * caps it at 1,500,000. With forceStop and a period end of 1,400,000 the end becomes
     * 1,400,000.
     */
    private fun calculateOfferEndTime(campaign: ILtoCampaign, startTimeMillis: Long): Long {
        val durationBasedTime = startTimeMillis + campaign.ltoContext.duration
        val forcedFinishTimeSec = campaign.ltoContext.forcedFinishTimeSec
        val forcedFinishTime = forcedFinishTimeSec?.let { minOf(durationBasedTime, it.toLong() * 1000) } ?: durationBasedTime

        return if (campaign.ltoContext.periodLimit?.forceStop == true) {
            minOf(forcedFinishTime, campaign.ltoContext.periodLimit!!.endTimeMillis)
        } else {
            forcedFinishTime
        }
    }

    /**
     * Campaigns without products give an empty set, so product-based checks never match them.
     */
    private fun ILtoCampaign.getProductIds(): Set<String> {
        return (this as? ICampaignWithProducts)?.products?.map { it.productId }?.toSet() ?: setOf()
    }
}
