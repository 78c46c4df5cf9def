/*
 * Keeps a record of campaign requests, impressions, clicks, events, purchases and granted rewards
 * or bonuses, and answers the count and timestamp queries built on that record. Callers first
 * register a request with trackCampaignRequest. Later calls that take only a CampaignType or
 * product id, such as trackImpression, trackClick and the purchase and grant methods, look that
 * request up and skip their campaign work without it. Counts live in counters over the shared
 * CounterStorage and are cleared per period (global, version, session, daily) by the reset
 * methods, while presentation and timestamp lists stay in memory. A purchase or grant is linked to
 * a campaign only through the product id last recorded by trackClick.
 */
package com.talvotix.sdk.core

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils

import com.talvotix.sdk.core.lto.LtoPrefsStorage
import com.talvotix.sdk.counter.ActivationCounter
import com.talvotix.sdk.counter.ActivationCounterType
import com.talvotix.sdk.counter.BonusCounterType
import com.talvotix.sdk.counter.BonusGrantCounter
import com.talvotix.sdk.counter.ClickCounter
import com.talvotix.sdk.counter.ClickCounterType
import com.talvotix.sdk.counter.CounterStorage
import com.talvotix.sdk.counter.EventCounter
import com.talvotix.sdk.counter.EventCounterType
import com.talvotix.sdk.counter.ImpressionCounter
import com.talvotix.sdk.counter.ImpressionCounterType
import com.talvotix.sdk.counter.NestedCampaignCounter
import com.talvotix.sdk.counter.NestedCounterType
import com.talvotix.sdk.counter.RewardCounterType
import com.talvotix.sdk.counter.RewardGrantCounter
import com.talvotix.sdk.counter.TempImpressionCounter
import com.talvotix.sdk.counter.TempImpressionCounterType
import com.talvotix.sdk.counter.keyCampaignTypePeriodLimit
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.ImpressionSource
import com.talvotix.sdk.model.ImpressionSource.SourceType
import com.talvotix.sdk.model.nestedCampaignType
import com.talvotix.sdk.model.keyCampaignWithSource
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.session.SessionStateOwner
import com.talvotix.sdk.session.isEmpty
import com.talvotix.sdk.session.onSessionStart

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Decides which sources count toward impression limits: events and triggers do, placements do not.
 * The when has no else branch, so a new SourceType value will not compile until it is handled
 * here.
 */
internal val ImpressionSource.hasImpressionLimits
    get() = when(type) {
        SourceType.EVENT, SourceType.TRIGGER -> true
        SourceType.PLACEMENT -> false
    }

/**
 * Construction runs setup through the init block. Building an instance therefore clears session
 * counters, runs the daily check and schedules the next midnight check on the main looper.
 */
internal class CampaignsTracker(
    private val sessionCounter: SessionCounter,
    private val generalStorage: GeneralStorage,
    private val ltoPrefStorage: LtoPrefsStorage,
    counterStorage: CounterStorage,
    private val limitsHolder: LimitsHolder
) {

    /**
     * Holds the latest request per campaign type. A later request of the same type replaces the
     * earlier one, so every type-based lookup sees only the most recent.
     */
    private val campaignRequests = mutableMapOf<CampaignType, CampaignImpression>()

    /**
     * Holds the same requests keyed by campaign name; trackCampaignRequest writes it together with
     * campaignRequests.
     */
    private val campaignRequestsByName = mutableMapOf<String, CampaignImpression>()

    /**
     * Mirrors the two request maps for campaigns passed to trackOriginalCampaign; the last write
     * wins here too.
     */
    private val originalCampaignsByType = mutableMapOf<CampaignType, Campaign>()

    private val originalCampaignsByName = mutableMapOf<String, Campaign>()

    /**
     * Stores every impression counted by trackImpression with its wall-clock time, in insertion
     * order, so findLast and lastOrNull give the newest. The copy-on-write list lets readers
     * iterate a snapshot while entries are added. Nothing in this class removes entries.
     */
    private val presentedCampaignImpressions =
        CopyOnWriteArrayList<PresentedCampaignImpression>()

    /**
     * Holds type and time pairs from trackNestedAdsImpression. The list is cleared with the
     * session counters, so lookups give 0 for types not shown since then.
     */
    private val nestedAdsImpressionTimestamps =
        CopyOnWriteArrayList<Pair<CampaignType, Long>>()

    /**
     * Keeps in-memory timestamp lists per key. withDefault only affects getValue, which returns a
     * fresh empty list for a missing key without storing it. That is why trackImpressionTimestamp
     * writes the list back.
     */
    private val impressionTimestamps = mutableMapOf<String, ArrayList<Long>>().withDefault {
        arrayListOf()
    }

    val eventCounter: EventCounter = EventCounter(counterStorage)

    /**
     * Keyed by campaign name, and also by nested campaign name from trackNestedAdsImpression.
     * getLastImpression reads its GLOBAL and SESSION values.
     */
    private val impressionCounter = ImpressionCounter(counterStorage)

    /**
     * Keyed by keyCampaignBySourceType of each counted impression.
     */
    val impressionBySourceCounter = ImpressionCounter(counterStorage)

    /**
     * Keyed by keyCampaignBySource of each counted impression.
     */
    val campaignImpressionByEventCounter = ImpressionCounter(counterStorage)

    private val clickCounter = ClickCounter(counterStorage)

    /**
     * Keyed by campaign type rawValue, plus the nested type keys written by
     * trackNestedAdsImpression and setupNestedImpressionCounters.
     */
    private val campaignTypeImpressionCounter = ImpressionCounter(counterStorage)

    /**
     * Keyed by source type rawValue; getSourceImpressions reads it.
     */
    private val sourcedImpressionCounter = ImpressionCounter(counterStorage)

    /**
     * Keyed by campaign name; the BySource counter below uses keyCampaignBySource. Only
     * trackRewardGranted increments either one.
     */
    val rewardsGrantedCounter = RewardGrantCounter(counterStorage)

    val rewardsGrantedBySourceCounter = RewardGrantCounter(counterStorage)

    /**
     * Keyed by campaign name, with the BySource counter below keyed by keyCampaignBySource. Only
     * trackBonusGranted increments either one.
     */
    val bonusGrantedCounter = BonusGrantCounter(counterStorage)

    val bonusGrantedBySourceCounter = BonusGrantCounter(counterStorage)

    /**
     * Keyed by nested campaign name and incremented in trackNestedCampaignUsed.
     * resetActivationCounters clears its ACTIVATION period per campaign.
     */
    val nestedCampaignCounter = NestedCampaignCounter(counterStorage)

    /**
     * Keyed by keyCampaignTypeBySourceType of each counted impression.
     */
    val sourcedCampaignTypeImpressionsCounter = ImpressionCounter(counterStorage)

    /**
     * Kept in step with clickedTypeByProductId by trackClick, one map per lookup direction.
     */
    private var clickedProductIds = mutableMapOf<CampaignType, String>()

    /**
     * The last click wins in both maps. A product clicked under a second type now points to that
     * type, and a newer product for a type replaces the older one in clickedProductIds.
     */
    private var clickedTypeByProductId = mutableMapOf<String, CampaignType>()

    /**
     * Runs the midnight check on the main thread. At most one check is pending, because
     * scheduleDailyCountersReset clears the handler first.
     */
    private val dailyResetHandler = Handler(Looper.getMainLooper())

    /**
     * Counts LTO activations over the LTO prefs storage rather than CounterStorage.
     * getActivationsPerPeriod reads it, and the session and daily resets clear it.
     */
    val ltoActivationsCounter = ActivationCounter(ltoPrefStorage)

    /**
     * Keyed by keyCampaignTypePeriodLimit. trackImpression increments it for limited sources and
     * onProductReceipt resets it; none of the period reset methods touch it.
     */
    private val tempCampaignTypeImpressionCounter = TempImpressionCounter(counterStorage)

    /**
     * As a PublishSubject, it delivers only purchases made after subscription. It fires for in-app
     * and subscription purchases, not for free products.
     */
    private val purchasesChangeSubject: Subject<Unit> = PublishSubject.create()

    /**
     * Picks, among the four reward-capable types, the one whose latest presented impression is
     * newest. Ties keep the first in list order, so with nothing presented every timestamp is 0
     * and REWARDED_VIDEO is returned.
     */
    val lastPresentedRewardType: CampaignType
        get() = getLastCampaignImpressionByType(
            listOf(
                CampaignType.REWARDED_VIDEO,
                CampaignType.LTO_REWARDED_VIDEO,
                CampaignType.MIXED,
                CampaignType.LTO_MIXED
            )
        )

    /**
     * Combines bought in-app, bought subscription and used free product ids into one set, so a
     * repeated id appears once.
     */
    val allUsedProducts: Set<String>
        get() = generalStorage.purchasedInAppProducts +
            generalStorage.purchasedSubsProducts +
            generalStorage.usedFreeProducts

    // Schedules the next daily counters check at the coming local midnight.
    private fun scheduleDailyCountersReset() {
        // Dropping pending callbacks stops checks from piling up when onForeground calls
        // checkDailyCounters repeatedly.
        dailyResetHandler.removeCallbacksAndMessages(null)

        // Zeroes today's time of day and then adds one day, which gives the next local midnight.
        // At 22:30 the delay below comes to 5,400,000 ms.
        val midnight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis

        val delay = midnight - System.currentTimeMillis()

        // The posted checkDailyCounters calls back here, so each run schedules the next one.
        dailyResetHandler.postDelayed({ checkDailyCounters() }, delay)
    }

    val purchasedInAppProducts: Set<String>
        get() = generalStorage.purchasedInAppProducts

    /**
     * Returns the subject typed as Observable, so callers can subscribe but not emit.
     */
    fun observePurchasedProductsChange(): Observable<Unit> = purchasesChangeSubject

    /**
     * This must precede trackImpression, trackClick and the grant methods for the same type,
     * because they find the campaign only through these maps.
     */
    fun trackCampaignRequest(request: CampaignImpression) {
        campaignRequests[request.campaign.type] = request
        campaignRequestsByName[request.campaign.name] = request
    }

    fun trackOriginalCampaign(campaign: Campaign) {
        originalCampaignsByType[campaign.type] = campaign
        originalCampaignsByName[campaign.name] = campaign
    }

    /**
     * Returns without counting when no request of this type has been tracked. One impression
     * increments six counters, keyed by name, source type key, source key, type rawValue, source
     * type rawValue and type-by-source key.
     */
    fun trackImpression(type: CampaignType) {
        val campaignImpression = getLastCampaignRequest(type) ?: return

        impressionCounter.incrementAll(campaignImpression.campaign.name)
        impressionBySourceCounter.incrementAll(campaignImpression.keyCampaignBySourceType)
        campaignImpressionByEventCounter.incrementAll(campaignImpression.keyCampaignBySource)
        campaignTypeImpressionCounter.incrementAll(campaignImpression.campaign.type.rawValue)
        sourcedImpressionCounter.incrementAll(campaignImpression.source.type.rawValue)

        sourcedCampaignTypeImpressionsCounter.incrementAll(campaignImpression.keyCampaignTypeBySourceType)

        presentedCampaignImpressions.add(
            PresentedCampaignImpression(campaignImpression, System.currentTimeMillis())
        )

        // LTO impressions per activation grow only for event and trigger sources, as decided by
        // hasImpressionLimits.
        if (campaignImpression.campaign is ILtoCampaign && campaignImpression.source.hasImpressionLimits) {
            ltoPrefStorage.incrementImpressionsPerActivation(campaignImpression.campaign.name)
        }

        // For limited sources, each temporary limit set for this type in the active limits gets
        // its own period counter, keyed by type and limitId. A type without limits config counts
        // nothing here.
        if (campaignImpression.source.hasImpressionLimits) {
            val globalLimits =
                limitsHolder.getActiveLimits().campaignTypeLimits[campaignImpression.campaign.type]

            globalLimits?.tempLimits?.forEach {
                tempCampaignTypeImpressionCounter.incrementAll(
                    keyCampaignTypePeriodLimit(
                        campaignImpression.campaign.type,
                        it.limitId
                    )
                )
            }
        }

        // One timestamp is shared by all three keys, so period queries on any of them agree.
        val timestamp = System.currentTimeMillis()
        trackImpressionTimestamp(campaignImpression.keyCampaignBySource, timestamp)
        trackImpressionTimestamp(campaignImpression.keyCampaignBySourceType, timestamp)
        trackImpressionTimestamp(campaignImpression.keyCampaignTypeBySourceType, timestamp)
    }

    private fun trackImpressionTimestamp(key: String, timestamp: Long) {
        val timestamps = impressionTimestamps.getValue(key)
        timestamps.add(timestamp)
        impressionTimestamps[key] = timestamps
    }

    /**
     * Counts the nested campaign chosen by the product last clicked for this type, or nothing if
     * there is none. The type's nestedCampaignType key, when present, is counted even without a
     * nested campaign.
     */
    fun trackNestedAdsImpression(type: CampaignType) {
        val campaignImpression = getLastCampaignRequest(type) ?: return
        campaignImpression.nestedCampaign(
            getClickedProductId(type)
        )?.name?.let { impressionCounter.incrementAll(it) }

        type.nestedCampaignType?.let {
            campaignTypeImpressionCounter.incrementAll(it)
        }

        val timestamp = System.currentTimeMillis()
        // Recorded whenever a request exists, even when no nested campaign name was found.
        nestedAdsImpressionTimestamps.add(Pair(type, timestamp))
    }

    fun trackEvent(event: String) {
        eventCounter.incrementAll(event)
    }

    fun revertEvent(event: String) {
        eventCounter.decrementAll(event)
    }

    /**
     * The product link is stored before the request check, so a click without a tracked request
     * still ties the product to the type for later purchases. Clicks count under the campaign name
     * and under keyCampaignBySource in one counter.
     */
    fun trackClick(type: CampaignType, productId: String? = null) {
        productId?.let {
            clickedProductIds[type] = it
            clickedTypeByProductId[it] = type
        }
        val campaignImpression = getLastCampaignRequest(type) ?: return

        clickCounter.incrementAll(campaignImpression.campaign.name)

        clickCounter.incrementAll(campaignImpression.keyCampaignBySource)
    }

    fun getClickedProductId(type: CampaignType): String? {
        return clickedProductIds[type]
    }

    fun getClickedCampaignType(productId: String): CampaignType? {
        return clickedTypeByProductId[productId]
    }

    /**
     * Follows product, then clicked type, then the last request of that type. The counts come from
     * the outer campaign. copy then replaces the first field, campaignName, with the nested
     * campaign's name when one matches the product.
     */
    fun getLastImpressionByProduct(productId: String): Impression? {
        val campaignType = getClickedCampaignType(productId) ?: return null
        val payload = getLastCampaignRequest(campaignType) ?: return null

        val nestedCampaignName = payload
            .nestedCampaign(productId)
            ?.name
            ?: payload.campaign.name

        return getLastImpression(
            campaign = payload.campaign,
            isDefaultCampaign = payload.isDefaultCampaign,
            event = payload.eventName,
            productId = productId,
            params = payload.eventParams,
            creativeId = payload.creativeId
        ).copy(nestedCampaignName)
    }

    fun getLastCampaignRequest(type: CampaignType) = campaignRequests[type]

    fun getLastCampaignRequest(campaignName: String) = campaignRequestsByName[campaignName]

    fun getLastRequestedOriginalCampaign(type: CampaignType) = originalCampaignsByType[type]

    fun getLastRequestedOriginalCampaign(name: String) = originalCampaignsByName[name]

    fun getCampaignClicks(campaignName: String, counter: ClickCounterType): Int {
        return clickCounter.getValue(key = campaignName, counterType = counter)
    }

    fun getCampaignClicksBySource(
        campaign: String,
        source: String,
        sourceType: ImpressionSource.SourceType,
        counter: ClickCounterType
    ): Int {
        return clickCounter.getValue(
            keyCampaignWithSource(
                campaign,
                source,
                sourceType
            ), counter
        )
    }

    fun getSourceImpressions(
        type: ImpressionSource.SourceType,
        counter: ImpressionCounterType
    ): Int {
        return sourcedImpressionCounter.getValue(type.rawValue, counter)
    }

    /**
     * The overloads lead to the String one: a Campaign supplies type and name, and a CampaignType
     * supplies its rawValue.
     */
    fun getLastImpression(
        campaign: Campaign,
        isDefaultCampaign: Boolean,
        event: String,
        productId: String?,
        params: Map<String, String>? = null,
        creativeId: String?
    ): Impression {
        return getLastImpression(
            type = campaign.type,
            name = campaign.name,
            isDefaultCampaign = isDefaultCampaign,
            event = event,
            productId = productId,
            params = params,
            creativeId = creativeId
        )
    }

    fun getLastImpression(
        type: CampaignType,
        name: String,
        isDefaultCampaign: Boolean,
        event: String,
        productId: String?,
        params: Map<String, String>? = null,
        creativeId: String?
    ): Impression {
        return getLastImpression(
            campaignType = type.rawValue,
            name = name,
            isDefaultCampaign = isDefaultCampaign,
            event = event,
            productId = productId,
            params = params,
            creativeId = creativeId
        )
    }

    /**
     * Reads the counters as they stand, so an impression or event tracked later is not included.
     * Campaign counts use the name, type counts the raw type string and event counts the event
     * name; only GLOBAL and SESSION periods are read.
     */
    fun getLastImpression(
        campaignType: String,
        name: String,
        isDefaultCampaign: Boolean,
        event: String,
        productId: String?,
        params: Map<String, String>? = null,
        creativeId: String?
    ): Impression {
        return Impression(
            campaignName = name,
            isDefaultConfig = isDefaultCampaign,
            impressionNumber = impressionCounter.getValue(
                key = name,
                counterType = ImpressionCounterType.GLOBAL
            ),
            sessionImpressionNumber = impressionCounter.getValue(
                key = name,
                counterType = ImpressionCounterType.SESSION
            ),
            campaignTypeImpressionNumber = campaignTypeImpressionCounter.getValue(
                key = campaignType,
                counterType = ImpressionCounterType.GLOBAL
            ),
            campaignTypeSessionImpressionNumber = campaignTypeImpressionCounter.getValue(
                key = campaignType,
                counterType = ImpressionCounterType.SESSION
            ),
            eventName = event,
            eventNumber = eventCounter.getValue(
                key = event,
                counterType = EventCounterType.GLOBAL
            ),
            sessionEventNumber = eventCounter.getValue(
                key = event,
                counterType = EventCounterType.SESSION
            ),
            sessionNumber = generalStorage.globalSessionCounter,
            productId = productId,
            parameters = params,
            creativeId = creativeId
        )
    }

    fun getExternalInAppImpression(productId: String): Impression {
        // External purchases have no campaign history: all counters are zero, isDefaultCampaign is
        // false, and params and creativeId are null.
        return Impression(
            EXTERNAL_INAPP_CAMPAIGN,
            false,
            0,
            0,
            0,
            0,
            EXTERNAL_INAPP_EVENT,
            0,
            0,
            generalStorage.globalSessionCounter,
            productId,
            null,
            null
        )
    }

    /**
     * Has the same shape as the in-app version, with the subscription campaign and event names.
     */
    fun getExternalSubscriptionImpression(productId: String): Impression {
        return Impression(
            EXTERNAL_SUBS_CAMPAIGN,
            false,
            0,
            0,
            0,
            0,
            EXTERNAL_SUBS_EVENT,
            0,
            0,
            generalStorage.globalSessionCounter,
            productId,
            null,
            null
        )
    }

    /**
     * Uses the first nested campaign whose productId matches. Nothing is counted when the campaign
     * has no nested list or no match.
     */
    private fun trackNestedCampaignUsed(campaign: Campaign, productId: String) {
        val nestedCampaign = campaign
            .nestedCampaigns
            ?.firstOrNull { it.productId == productId }
        nestedCampaign?.name?.let {
            nestedCampaignCounter.incrementAll(it)
        }
    }

    /**
     * Reads the PERIOD value that trackImpression increments under the same type and limit key.
     */
    fun getCampaignTypeImpressionsForTempLimit(type: CampaignType, tempLimit: Long): Int {
        return tempCampaignTypeImpressionCounter.getValue(
            key = keyCampaignTypePeriodLimit(type, tempLimit),
            counterType = TempImpressionCounterType.PERIOD
        )
    }

    /**
     * The newest entry wins because the list keeps insertion order. The result is 0 when this type
     * had no nested ad impression since the last session reset.
     */
    fun getLastAdsImpressionTimestamp(type: CampaignType): Long {
        return nestedAdsImpressionTimestamps
            .findLast { it.first == type }
            ?.second ?: 0
    }

    /**
     * Works like the single-type version, but matches any type in the set.
     */
    fun getLastAdsImpressionTimestamp(types: Set<CampaignType>): Long {
        return nestedAdsImpressionTimestamps
            .findLast { types.contains(it.first) }
            ?.second ?: 0
    }

    /**
     * Only impressions from event and trigger sources count. A null type takes the newest such
     * impression of any type.
     */
    fun getLastImpressionTimestampByLimitedSource(campaignType: CampaignType? = null): Long {
        val presentedByLimitedSource = presentedCampaignImpressions
            .filter { it.impression.source.hasImpressionLimits }
        return getLastCampaignTimestamp(campaignType, presentedByLimitedSource)
    }

    private fun getLastCampaignTimestamp(
        campaignType: CampaignType?,
        impressions: List<PresentedCampaignImpression>
    ): Long {
        // An empty list, or no entry of the type, gives 0.
        campaignType ?: return impressions.lastOrNull()?.timestamp ?: 0
        return impressions
            .findLast { it.impression.campaign.type == campaignType }
            ?.timestamp ?: 0
    }

    /**
     * The !! cannot fail for a non-empty list, because maxByOrNull returns null only on empty
     * input.
     */
    private fun getLastCampaignImpressionByType(campaignTypes: List<CampaignType>): CampaignType {
        return campaignTypes
            .map { it to getLastCampaignTimestamp(it, presentedCampaignImpressions) }
            .maxByOrNull { it.second }
            ?.first!!
    }

    // Counts the impressions for the key within the last `periodInMinutes` minutes.
    fun getCampaignImpressionsPerPeriod(keyCampaignId: String, periodInMinutes: Long): Int {
        // With 60 minutes the window starts 3,600,000 ms before now, and only timestamps at or
        // after it count. Lists are cleared on session reset, so nothing recorded before that
        // reset is counted.
        val periodStart = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(periodInMinutes)
        return impressionTimestamps.getValue(keyCampaignId).sorted().count { it >= periodStart }
    }

    /**
     * Counts only while the last activation's window is open. An activation at t with 30 minutes
     * counts until t + 1,800,000 ms and then gives 0. A stored time of 0 also gives 0.
     */
    fun getActivationsPerPeriod(key: String, periodInMinutes: Long): Int {
        val activationTime = ltoPrefStorage.getLastActivationTime(key)
        val activationPeriodEnd = activationTime + TimeUnit.MINUTES.toMillis(periodInMinutes)
        return if (activationTime > 0 && activationPeriodEnd > System.currentTimeMillis()) {
            ltoActivationsCounter.getValue(key, ActivationCounterType.PERIOD)
        } else {
            0
        }
    }

    /**
     * The product is stored, observers are notified, and then the receipt is stamped and temp
     * period counters reset. Nested usage is counted only when the product was clicked under a
     * type with a tracked request.
     */
    fun trackInAppPurchase(productId: String) {
        generalStorage.addPurchasedInAppProduct(productId)
        purchasesChangeSubject.onNext(Unit)
        onProductReceipt(productId)
        val campaignType = getClickedCampaignType(productId) ?: return
        val payload = getLastCampaignRequest(campaignType) ?: return
        trackNestedCampaignUsed(payload.campaign, productId)
    }

    /**
     * Unlike in-app purchases, subscriptions count no nested campaign usage.
     */
    fun trackSubscriptionPurchase(productId: String) {
        generalStorage.addPurchasedSubsProduct(productId)
        purchasesChangeSubject.onNext(Unit)
        onProductReceipt(productId)
    }

    /**
     * Free products notify no observers. Grant counting needs the same click-and-request chain as
     * trackInAppPurchase, and LTO campaigns also add a reward grant per activation.
     */
    fun trackRewardGranted(productId: String) {
        generalStorage.addUsedFreeProduct(productId)
        onProductReceipt(productId)
        val campaignType = getClickedCampaignType(productId) ?: return
        val payload = getLastCampaignRequest(campaignType) ?: return
        rewardsGrantedCounter.incrementAll(payload.campaign.name)
        rewardsGrantedBySourceCounter.incrementAll(payload.keyCampaignBySource)
        trackNestedCampaignUsed(payload.campaign, productId)

        if (payload.campaign is ILtoCampaign) {
            ltoPrefStorage.incrementRewardGrantsPerActivation(payload.campaign.name)
        }
    }

    /**
     * Mirrors trackRewardGranted, but uses the bonus counters and has no LTO step.
     */
    fun trackBonusGranted(productId: String) {
        generalStorage.addUsedFreeProduct(productId)
        onProductReceipt(productId)
        val campaignType = getClickedCampaignType(productId) ?: return
        val payload = getLastCampaignRequest(campaignType) ?: return
        bonusGrantedCounter.incrementAll(payload.campaign.name)
        bonusGrantedBySourceCounter.incrementAll(payload.keyCampaignBySource)
        trackNestedCampaignUsed(payload.campaign, productId)
    }

    /**
     * Records use and receipt, plus nested usage for a clicked product; no grant counter changes.
     */
    fun trackOrdinaryProductUsed(productId: String) {
        generalStorage.addUsedFreeProduct(productId)
        onProductReceipt(productId)
        val campaignType = getClickedCampaignType(productId) ?: return
        val payload = getLastCampaignRequest(campaignType) ?: return
        trackNestedCampaignUsed(payload.campaign, productId)
    }

    /**
     * Every product receipt, paid or free, passes through here. Each temporary limit the limits
     * holder ties to the product has its PERIOD counter reset by groupId.
     */
    private fun onProductReceipt(productId: String) {
        generalStorage.setProductReceiptDate(productId, System.currentTimeMillis())

        limitsHolder.getAllTempLimitsForProduct(productId)
            .forEach {
                tempCampaignTypeImpressionCounter.reset(
                    TempImpressionCounterType.PERIOD,
                    it.groupId
                )
            }
    }

    /**
     * Clears every period, including daily. It does not update lastDailyResetMillis or touch the
     * request, original campaign, click or presented impression records.
     */
    fun reset() {
        resetGlobalCounters()
        resetVersionCounters()
        resetSessionCounters()
        resetDailyCounters()
    }

    /**
     * Catches a day change that happened while the app was away, and reschedules the midnight
     * check.
     */
    fun onForeground() {
        checkDailyCounters()
    }

    fun onBackground() {
    }

    /**
     * Session counters start at zero for each instance, and the daily check runs before any
     * counting. Version counters are cleared only when the version-specific session counter
     * reports empty. The block given to SessionStateOwner.onSessionStart also clears session
     * counters.
     */
    private fun setup() {
        resetSessionCounters()
        checkDailyCounters()
        if (sessionCounter.getVersionSpecificCounter().isEmpty()) resetVersionCounters()
        SessionStateOwner.onSessionStart {
            resetSessionCounters()
        }

        // Clearing the flag after seeding means the seeding runs once until storage sets the flag
        // again.
        if (generalStorage.shouldUpdateEventCounters) {
            setupNestedImpressionCounters()
            generalStorage.shouldUpdateEventCounters = false
        }
    }

    // Seeds each nested campaign type counter with the global impressions of its parent type.
    private fun setupNestedImpressionCounters() {
        // Overwrites rather than adds: a type with 12 global impressions sets its nested type key
        // to 12, whatever that key held.
        CampaignType.entries.forEach { type ->
            type.nestedCampaignType?.let {
                val typeImpressionCount =
                    campaignTypeImpressionCounter.getValue(type.rawValue, ImpressionCounterType.GLOBAL)
                campaignTypeImpressionCounter.setValue(
                    it,
                    ImpressionCounterType.GLOBAL,
                    typeImpressionCount
                )
            }
        }
    }

    /**
     * A stored 0 means no reset has been recorded yet. DateUtils.isToday compares with the current
     * local day, so a time from yesterday triggers the reset. The next midnight check is scheduled
     * in every case.
     */
    private fun checkDailyCounters() {
        val lastReset = generalStorage.lastDailyResetMillis
        if (lastReset == 0L || !DateUtils.isToday(lastReset)) {
            resetDailyCounters()
            generalStorage.lastDailyResetMillis = System.currentTimeMillis()
        }
        scheduleDailyCountersReset()
    }

    private fun resetGlobalCounters() {
        eventCounter.resetAll(EventCounterType.GLOBAL)
        impressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        impressionBySourceCounter.resetAll(ImpressionCounterType.GLOBAL)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.GLOBAL)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        sourcedCampaignTypeImpressionsCounter.resetAll(ImpressionCounterType.GLOBAL)
        clickCounter.resetAll(ClickCounterType.GLOBAL)
        rewardsGrantedCounter.resetAll(RewardCounterType.GLOBAL)
        rewardsGrantedBySourceCounter.resetAll(RewardCounterType.GLOBAL)
        bonusGrantedCounter.resetAll(BonusCounterType.GLOBAL)
        bonusGrantedBySourceCounter.resetAll(BonusCounterType.GLOBAL)
        nestedCampaignCounter.resetAll(NestedCounterType.GLOBAL)
    }

    private fun resetVersionCounters() {
        eventCounter.resetAll(EventCounterType.VERSION)
        impressionCounter.resetAll(ImpressionCounterType.VERSION)
        impressionBySourceCounter.resetAll(ImpressionCounterType.VERSION)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.VERSION)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.VERSION)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.VERSION)
        sourcedCampaignTypeImpressionsCounter.resetAll(ImpressionCounterType.VERSION)
        clickCounter.resetAll(ClickCounterType.VERSION)
    }

    /**
     * Also empties both in-memory timestamp lists. This restarts the windows of
     * getCampaignImpressionsPerPeriod and the lookups of getLastAdsImpressionTimestamp.
     */
    internal fun resetSessionCounters() {
        eventCounter.resetAll(EventCounterType.SESSION)
        impressionCounter.resetAll(ImpressionCounterType.SESSION)
        impressionBySourceCounter.resetAll(ImpressionCounterType.SESSION)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.SESSION)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.SESSION)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.SESSION)
        sourcedCampaignTypeImpressionsCounter.resetAll(ImpressionCounterType.SESSION)
        clickCounter.resetAll(ClickCounterType.SESSION)
        impressionTimestamps.clear()
        nestedAdsImpressionTimestamps.clear()
        rewardsGrantedCounter.resetAll(RewardCounterType.SESSION)
        rewardsGrantedBySourceCounter.resetAll(RewardCounterType.SESSION)

        bonusGrantedCounter.resetAll(BonusCounterType.SESSION)
        bonusGrantedBySourceCounter.resetAll(BonusCounterType.SESSION)

        ltoActivationsCounter.resetAll(ActivationCounterType.SESSION)

        nestedCampaignCounter.resetAll(NestedCounterType.SESSION)
    }

    private fun resetDailyCounters() {
        eventCounter.resetAll(EventCounterType.DAILY)
        impressionCounter.resetAll(ImpressionCounterType.DAILY)
        impressionBySourceCounter.resetAll(ImpressionCounterType.DAILY)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.DAILY)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.DAILY)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.DAILY)
        sourcedCampaignTypeImpressionsCounter.resetAll(ImpressionCounterType.DAILY)

        rewardsGrantedCounter.resetAll(RewardCounterType.DAILY)
        rewardsGrantedBySourceCounter.resetAll(RewardCounterType.DAILY)

        bonusGrantedCounter.resetAll(BonusCounterType.DAILY)
        bonusGrantedBySourceCounter.resetAll(BonusCounterType.DAILY)

        ltoActivationsCounter.resetAll(ActivationCounterType.DAILY)

        nestedCampaignCounter.resetAll(NestedCounterType.DAILY)
    }

    /**
     * Clears only the nested campaign counter's ACTIVATION period, and only for this campaign
     * name.
     */
    fun resetActivationCounters(campaignName: String) {
        nestedCampaignCounter.reset(NestedCounterType.ACTIVATION, campaignName)
    }

    /**
     * Kotlin runs property initializers and init blocks in source order. Placed last, setup sees
     * every counter and the handler already built; moved above them, it would use fields that are
     * not yet set.
     */
    init {
        setup()
    }

    companion object {
        /**
         * Fixed campaign and event names used for purchases made outside any campaign.
         */
        private const val EXTERNAL_INAPP_CAMPAIGN = "externalInAppCampaign"
        private const val EXTERNAL_SUBS_CAMPAIGN = "externalSubscriptionCampaign"
        private const val EXTERNAL_INAPP_EVENT = "externalPurchaseEvent"
        private const val EXTERNAL_SUBS_EVENT = "externalSubscriptionEvent"
    }
}
