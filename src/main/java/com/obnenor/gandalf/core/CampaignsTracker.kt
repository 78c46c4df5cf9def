/*
 * Records campaign requests, impressions, clicks, events and purchases, and keeps the counts in
 * separate windows: global, version, session and daily. trackCampaignRequest stores the latest
 * request for each campaign type. trackImpression, trackNestedAdsImpression and trackClick look
 * that request up and count against its name, type and source keys. getLastImpression reads those
 * counters back into an Impression snapshot. Requests, clicked product ids and timestamp lists
 * live only in memory; the timestamp lists are cleared along with the session counters.
 * Construction runs setup, which resets session counters, checks the daily reset and schedules the
 * next one for local midnight on the main looper.
 */
package com.obnenor.gandalf.core

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils

import com.obnenor.gandalf.counter.ClickCounter
import com.obnenor.gandalf.counter.ClickCounterType
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.counter.EventCounter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.model.getNestedCampaignType
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionStateOwner
import com.obnenor.gandalf.session.isEmpty
import com.obnenor.gandalf.session.onSessionStart

import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

class CampaignsTracker(
    private val sessionCounter: SessionCounter,
    private val generalStorage: GeneralStorage,
    counterStorage: CounterStorage
) {
    val eventCounter = EventCounter(counterStorage)
    /**
     * All counters below share one counterStorage and differ only in the keys passed to them:
     * campaign name, source keys, type raw value or source type raw value.
     */
    private val impressionCounter = ImpressionCounter(counterStorage)
    val impressionBySourceCounter = ImpressionCounter(counterStorage)
    val campaignImpressionByEventCounter = ImpressionCounter(counterStorage)
    private val clickCounter = ClickCounter(counterStorage)
    private val campaignTypeImpressionCounter = ImpressionCounter(counterStorage)
    private val sourcedImpressionCounter = ImpressionCounter(counterStorage)

    /**
     * Holds one request per campaign type. A new request of the same type replaces the old one, so
     * later impressions and clicks are credited to the most recent request.
     */
    private val campaignRequests = mutableMapOf<CampaignType, CampaignImpression>()
    private var clickedProductIds = mutableMapOf<CampaignType, String>()

    /**
     * Entries are appended in time order, so findLast and lastOrNull return the newest match.
     * Copy-on-write iteration reads a snapshot while other calls append.
     */
    private val impressionTimestamps = CopyOnWriteArrayList<PresentedCampaignImpression>()
    private val nestedAdsImpressionTimestamps = CopyOnWriteArrayList<Pair<CampaignType, Long>>()

    /**
     * Bound to the main looper, so the midnight callback runs on the main thread whichever thread
     * built the tracker.
     */
    private val dailyResetHandler = Handler(Looper.getMainLooper())

    /**
     * Picks whichever of the two types has the newer impression timestamp in this session. If
     * neither was shown, both timestamps are 0 and maxByOrNull keeps the first entry,
     * SUBSCRIPTION.
     */
    val lastPresentedSubscriptionCampaignType: CampaignType
        get() = getLastCampaignImpressionByType(
            listOf(
                CampaignType.SUBSCRIPTION,
                CampaignType.LTO_SUBSCRIPTION
            )
        )

    val lastPresentedInAppCampaignType: CampaignType
        get() = getLastCampaignImpressionByType(
            listOf(
                CampaignType.INAPP,
                CampaignType.LTO_INAPP
            )
        )

    val lastPresentedRewardedCampaignType: CampaignType
        get() = getLastCampaignImpressionByType(
            listOf(
                CampaignType.REWARDED_VIDEO,
                CampaignType.LTO_REWARDED_VIDEO
            )
        )

    /**
     * Set union, so a product stored in both sets appears once.
     */
    val allPurchasedProducts: Set<String>
        get() = generalStorage.purchasedInAppProducts + generalStorage.purchasedSubsProducts

    val purchasedInAppProducts: Set<String>
        get() = generalStorage.purchasedInAppProducts

    /**
     * Property initializers above run before this block, so setup finds every counter and the
     * handler already built.
     */
    init {
        setup()
    }

    fun trackCampaignRequest(request: CampaignImpression) {
        campaignRequests[request.campaign.type] = request
    }

    /**
     * Does nothing when no request was tracked for this type. Otherwise it bumps five counters,
     * each under its own key, and appends a timestamp that the last-presented getters use.
     */
    fun trackImpression(type: CampaignType) {
        val campaignReq = getLastRequestedCampaign(type) ?: return
        impressionCounter.incrementAll(campaignReq.campaign.name)
        impressionBySourceCounter.incrementAll(campaignReq.keyCampaignBySourceType)
        campaignImpressionByEventCounter.incrementAll(campaignReq.keyCampaignBySource)
        campaignTypeImpressionCounter.incrementAll(campaignReq.campaign.type.rawValue)
        sourcedImpressionCounter.incrementAll(campaignReq.source.type.rawValue)

        val presentedCampaignImpression = PresentedCampaignImpression(
            impression = campaignReq,
            timestamp = System.currentTimeMillis()
        )
        impressionTimestamps.add(presentedCampaignImpression)
    }

    fun trackNestedAdsImpression(type: CampaignType) {
        val campaignReq = getLastRequestedCampaign(type) ?: return
        // The child campaign depends on the product id last clicked for this type, which may be
        // null when no click carried one.
        val childCampaignName = campaignReq.childCampaign(getClickedProductId(type))?.name
        childCampaignName?.let { impressionCounter.incrementAll(it) }

        // The nested type's key is counted in campaignTypeImpressionCounter, which
        // setupNestedImpressionCounters seeds with global counts.
        val childCampaignType = type.getNestedCampaignType()
        childCampaignType?.let { campaignTypeImpressionCounter.incrementAll(it) }

        // Recorded even when no child name was found, so getLastAdsImpressionTimestamp still moves
        // forward.
        nestedAdsImpressionTimestamps.add(Pair(type, System.currentTimeMillis()))
    }

    fun trackEvent(event: String) {
        eventCounter.incrementAll(event)
    }

    fun trackClick(type: CampaignType, productId: String? = null) {
        // The product id is stored before the request lookup, so it is kept even if no request
        // exists for this type yet.
        productId?.let { clickedProductIds[type] = it }

        val campaignReq = getLastRequestedCampaign(type) ?: return
        clickCounter.incrementAll(campaignReq.campaign.name)
    }

    fun getClickedProductId(type: CampaignType): String? = clickedProductIds[type]
    fun getLastRequestedCampaign(type: CampaignType): CampaignImpression? =
        campaignRequests[type]

    fun getCampaignClicks(campaignName: String, counter: ClickCounterType): Int {
        return clickCounter.getValue(campaignName, counter)
    }

    /**
     * With a null type, the counts of every CampaignType are summed. For example, 2 SUBSCRIPTION
     * plus 3 INAPP session impressions give 5.
     */
    fun getCampaignImpressions(campaignType: String?, counter: ImpressionCounterType): Int {
        return if (campaignType == null) {
            CampaignType.values().sumOf {
                campaignTypeImpressionCounter.getValue(
                    it.rawValue,
                    counter
                )
            }
        } else {
            campaignTypeImpressionCounter.getValue(campaignType, counter)
        }
    }

    fun getSourceImpressions(type: ImpressionSource.SourceType, counter: ImpressionCounterType): Int {
        return sourcedImpressionCounter.getValue(type.rawValue, counter)
    }

    fun getLastImpression(
        campaign: Campaign,
        isDefault: Boolean,
        event: String,
        params: Map<String, String>? = null
    ): Impression {
        return getLastImpression(
            campaign.type, campaign.name, isDefault, event, params
        )
    }

    fun getLastImpression(
        type: CampaignType,
        name: String, isDefault: Boolean, event: String, params: Map<String, String>? = null
    ): Impression {
        return getLastImpression(
            type.rawValue, name, isDefault, event, params
        )
    }

    /**
     * Per-name counts come from impressionCounter and per-type counts from
     * campaignTypeImpressionCounter. Event counts are read for the event passed in, whether or not
     * it was ever tracked.
     */
    fun getLastImpression(
        campaignType: String,
        name: String, isDefault: Boolean, event: String, params: Map<String, String>? = null
    ): Impression {
        return Impression(
            name = name,
            isDefault = isDefault,
            impressionGlobalCount = impressionCounter.getValue(name, ImpressionCounterType.GLOBAL),
            impressionSessionCount = impressionCounter.getValue(name, ImpressionCounterType.SESSION),
            campaignTypeImpressionGlobalCount = getCampaignImpressions(
                campaignType,
                ImpressionCounterType.GLOBAL
            ),
            campaignTypeImpressionSessionCount = getCampaignImpressions(
                campaignType,
                ImpressionCounterType.SESSION
            ),
            triggeredEvent = event,
            triggeredEventGlobalCount = eventCounter.getValue(event, EventCounterType.GLOBAL),
            triggeredEventSessionCount = eventCounter.getValue(event, EventCounterType.SESSION),
            globalSessionCount = generalStorage.getGlobalSessionCounter(),
            additionalParams = params
        )
    }

    /**
     * Only the global session count is real. Every impression and event count is fixed at 0.
     */
    fun getExternalInAppImpression(): Impression {
        return Impression(
            name = EXTERNAL_INAPP_CAMPAIGN,
            isDefault = false,
            impressionGlobalCount = 0,
            impressionSessionCount = 0,
            campaignTypeImpressionGlobalCount = 0,
            campaignTypeImpressionSessionCount = 0,
            triggeredEvent = EXTERNAL_INAPP_EVENT,
            triggeredEventGlobalCount = 0,
            triggeredEventSessionCount = 0,
            globalSessionCount = generalStorage.getGlobalSessionCounter(),
            additionalParams = null
        )
    }

    fun getLastAdsImpressionTimestamp(type: CampaignType): Long {
        // Returns 0 when this type has no nested ads impression in the current session.
        return nestedAdsImpressionTimestamps.findLast { it.first == type }?.second ?: 0L
    }

    /**
     * Only impressions whose request has considerTimeLimits set are kept. The loop preserves time
     * order, so the last element is still the newest.
     */
    fun getLastImpressionTimestampByLimitedSource(campaignType: CampaignType? = null): Long {
        val limitedImpressions = arrayListOf<PresentedCampaignImpression>()
        for (imp in impressionTimestamps) {
            if (imp.impression.considerTimeLimits) limitedImpressions.add(imp)
        }
        return getLastCampaignTimestamp(campaignType, limitedImpressions)
    }

    private fun getLastCampaignTimestamp(
        campaignType: CampaignType?,
        impressions: List<PresentedCampaignImpression>
    ): Long {
        return if (campaignType == null) {
            // With no type, the newest entry of any type wins. For entries at 100 and 250 the
            // result is 250, and an empty list gives 0.
            impressions.lastOrNull()?.timestamp ?: 0L
        } else {
            impressions.findLast { it.impression.campaign.type == campaignType }?.timestamp ?: 0L
        }
    }

    private fun getLastCampaignImpressionByType(types: List<CampaignType>): CampaignType {
        val typeTimestamps = types.map { type ->
            Pair(type, getLastCampaignTimestamp(type, impressionTimestamps))
        }
        // The types list must be non-empty, or the !! throws. Each getter above passes two types.
        return typeTimestamps.maxByOrNull { it.second }!!.first
    }

    fun trackInAppPurchase(product: String) {
        // The set is copied, changed and assigned back, so the storage setter receives a whole new
        // set.
        val prevProducts = generalStorage.purchasedInAppProducts.toMutableSet()
        prevProducts.add(product)
        generalStorage.purchasedInAppProducts = prevProducts
    }

    fun trackSubscriptionPurchase(product: String) {
        val prevProducts = generalStorage.purchasedSubsProducts.toMutableSet()
        prevProducts.add(product)
        generalStorage.purchasedSubsProducts = prevProducts
    }

    // region Counters reset
    fun reset() {
        resetGlobalCounters()
        resetVersionCounters()
        resetSessionCounters()
        resetDailyCounters()
    }

    fun onForeground() {
        // Rechecks the calendar day on each return to the foreground and replaces any pending
        // midnight callback.
        checkDailyCounters()
    }

    fun onBackground() {
        //do nothing
    }

    private fun setup() {
        // Session counters are reset on every construction, so a new tracker always starts with
        // session counts at zero.
        resetSessionCounters()
        checkDailyCounters()
        // Version counters are reset only when the version-specific session counter reports empty.
        if (sessionCounter.getVersionSpecificCounter().isEmpty()) resetVersionCounters()
        SessionStateOwner.onSessionStart { resetSessionCounters() }
        // A one-time migration guarded by a stored flag. Clearing the flag after copying stops a
        // later launch from overwriting counts that have grown since.
        if (generalStorage.shouldUpdateEventCounters) {
            setupNestedImpressionCounters()
            generalStorage.shouldUpdateEventCounters = false
        }
    }

    /**
     * For each type that has a nested type, the type's GLOBAL count is copied to the nested type's
     * key. Session, version and daily counts are not copied.
     */
    private fun setupNestedImpressionCounters() {
        for (type in CampaignType.values()) {
            if (type.getNestedCampaignType() != null)
                campaignTypeImpressionCounter.run {
                    setValue(
                        type.getNestedCampaignType()!!,
                        ImpressionCounterType.GLOBAL,
                        getValue(type.rawValue, ImpressionCounterType.GLOBAL)
                    )
                }
        }
    }

    private fun checkDailyCounters() {
        val lastReset = generalStorage.lastDailyResetMillis

        // A stored 0 means no daily reset has happened yet. isToday compares against the current
        // local day, so a time from yesterday triggers a reset.
        if (lastReset == 0L || !DateUtils.isToday(lastReset)) {
            resetDailyCounters()
            generalStorage.lastDailyResetMillis = System.currentTimeMillis()
        }

        scheduleDailyCountersReset()
    }

    private fun scheduleDailyCountersReset() {
        // Drops any pending callback first, so repeated checks from setup, onForeground and the
        // callback itself never stack several midnight resets.
        dailyResetHandler.removeCallbacksAndMessages(null)

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Example: at 22:30 this gives next midnight, so the delay is 1.5 hours, or 5,400,000 ms.
        calendar.add(Calendar.DAY_OF_YEAR, 1) // next day at 00:00:00

        val delay = calendar.timeInMillis - System.currentTimeMillis()
        // The callback calls checkDailyCounters, which resets if the day changed and schedules
        // itself again for the following midnight.
        dailyResetHandler.postDelayed({ checkDailyCounters() }, delay)
    }

    private fun resetGlobalCounters() {
        eventCounter.resetAll(EventCounterType.GLOBAL)
        impressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        impressionBySourceCounter.resetAll(ImpressionCounterType.GLOBAL)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.GLOBAL)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        clickCounter.resetAll(ClickCounterType.GLOBAL)
    }

    private fun resetVersionCounters() {
        eventCounter.resetAll(EventCounterType.VERSION)
        impressionCounter.resetAll(ImpressionCounterType.VERSION)
        impressionBySourceCounter.resetAll(ImpressionCounterType.VERSION)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.VERSION)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.VERSION)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.VERSION)
        clickCounter.resetAll(ClickCounterType.VERSION)
    }

    private fun resetSessionCounters() {
        eventCounter.resetAll(EventCounterType.SESSION)
        impressionCounter.resetAll(ImpressionCounterType.SESSION)
        impressionBySourceCounter.resetAll(ImpressionCounterType.SESSION)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.SESSION)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.SESSION)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.SESSION)
        clickCounter.resetAll(ClickCounterType.SESSION)
        // The in-memory timestamps are cleared too, so last-impression lookups return 0 until
        // something is shown in the new session.
        impressionTimestamps.clear()
        nestedAdsImpressionTimestamps.clear()
    }

    /**
     * Only impression counters have a daily window here. Event and click counters are not touched.
     */
    private fun resetDailyCounters() {
        impressionCounter.resetAll(ImpressionCounterType.DAILY)
        impressionBySourceCounter.resetAll(ImpressionCounterType.DAILY)
        campaignImpressionByEventCounter.resetAll(ImpressionCounterType.DAILY)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.DAILY)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.DAILY)
    }
    //endregion

    companion object {
        private const val EXTERNAL_INAPP_CAMPAIGN = "externalInAppCampaign"
        private const val EXTERNAL_INAPP_EVENT = "externalPurchaseEvent"
    }
}
