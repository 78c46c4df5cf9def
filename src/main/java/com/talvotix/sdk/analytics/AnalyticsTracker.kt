/*
 * Routes the SDK's analytics events to one EventHandler per EventType, stamping each event with
 * the current session id, subscription and in-app status, and level state. Construction builds
 * every handler, sends an end event for a session the SessionFailObserver still holds, and runs a
 * one-time storage migration. Public track methods build event models and dispatch them through
 * handleEvents by type, and most also report activity to the observer. Lifecycle calls such as
 * start, onForeground, onBackground, reset and the config methods fan out to every handler, while
 * onForeground and onBackground bracket one session's open and close times.
 */
package com.talvotix.sdk.analytics

import android.content.Context

import com.talvotix.sdk.analytics.events.AdsImpressionEvent
import com.talvotix.sdk.analytics.events.CampaignImpressionEvent
import com.talvotix.sdk.analytics.events.CustomSessionEvent
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.analytics.events.FirebaseMappingEvent
import com.talvotix.sdk.analytics.events.ImpressionFailEvent
import com.talvotix.sdk.analytics.events.MailingStatusMappingEvent
import com.talvotix.sdk.analytics.events.ProductPurchaseEvent
import com.talvotix.sdk.analytics.events.SimpleAnalyticsEvent
import com.talvotix.sdk.analytics.events.StartEndSessionEvent
import com.talvotix.sdk.analytics.events.TrackInstallEvent
import com.talvotix.sdk.analytics.events.TransactionEvent
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.analytics.session.SessionFailObserver
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.session.SessionStateOwner
import com.talvotix.sdk.session.onSessionStart
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalSeconds
import com.talvotix.sdk.utils.extensions.toFloatingSeconds

import java.util.UUID

/**
 * The context, client and authManager are handed to every EventHandler, while generalPrefs
 * supplies the global session counter and the migration flag.
 */
internal class AnalyticsTracker(
    private val context: Context,
    private val client: NetworkClient,
    private val authManager: AuthorizationManager,
    private val generalPrefs: GeneralStorage
) {
    /**
     * Replaced with a fresh random UUID on each onSessionStart; events tracked before the first
     * such call carry this initial value.
     */
    private var sessionId = ""
    /**
     * Although lazy, it is first touched by checkFailedSession during init, so it is created with
     * the tracker.
     */
    private val sessionObserver by lazy { SessionFailObserver(context = context) }
    /**
     * Holds one entry per EventType once createEventHandlers has run; handleEvents finds a handler
     * only through this map.
     */
    private val eventHandlers: HashMap<EventType, EventHandler<out EventModel>> = hashMapOf()
    private val migration by lazy { Migration(context, eventHandlers) }
    /**
     * Written by onForeground and read by onBackground as the session open time; it stays 0.0 if
     * onBackground runs before any onForeground.
     */
    private var openTimestampSeconds: Double = 0.0
    /**
     * Read each time an event is built, so an event carries the status in force when it was
     * tracked, not when it is sent.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
    val levelState = LevelStateInfo.emptyState()

    /**
     * Order matters: handlers must exist before checkFailedSession sends its end event and before
     * Migration, which receives the handler map, runs.
     */
    init {
        createEventHandlers()
        checkFailedSession()
        runMigrations()
    }

    /**
     * Handlers start first, then a callback is registered so that each session start reported by
     * SessionStateOwner gets a new id and an app launch event.
     */
    fun start() {
        eventHandlers.values.forEach { it.start() }
        SessionStateOwner.onSessionStart { onSessionStart() }
    }

    fun onForeground() {
        openTimestampSeconds = getCurrentTimeIntervalSeconds()
        // The observer takes wall-clock millis, while openTimestampSeconds comes from
        // getCurrentTimeIntervalSeconds.
        sessionObserver.onForeground(timestamp = System.currentTimeMillis())
        eventHandlers.values.forEach { it.onForeground() }
    }

    fun onBackground() {
        // The end event uses the current session id and open time with the close time taken now;
        // the observer and handlers are told of the background only after it is queued.
        trackSessionEndEvent(
            event = StartEndSessionEvent(
                sessionId = sessionId,
                openTimestamp = openTimestampSeconds,
                closeTimestamp = getCurrentTimeIntervalSeconds()
            )
        )
        sessionObserver.onBackground()
        eventHandlers.values.forEach { it.onBackground() }
    }

    fun reset() {
        eventHandlers.values.forEach { it.reset() }
    }

    fun setupAnalyticsConfig(config: AnalyticsConfiguration) {
        eventHandlers.values.forEach { it.setupAnalyticsConfig(config = config) }
    }

    fun resetAnalyticsConfig() {
        eventHandlers.values.forEach { it.resetAnalyticsConfig() }
    }

    /**
     * Unlike most events, this one also records the global session count read from generalPrefs at
     * call time.
     */
    fun trackCustomSessionEvent(eventName: String, extraParams: Map<String, Any>? = null) {
        val event = CustomSessionEvent.create(
            event = eventName,
            sessionId = sessionId,
            subscription = subscriptionStatus,
            inApp = inAppStatus,
            params = extraParams,
            levelState = levelState,
            sessionCount = generalPrefs.globalSessionCounter
        )

        handleEvents(type = EventType.SESSION_EVENT, events = listOf(event))

        // Counts as session activity for the observer, as do the transaction and impression track
        // calls.
        sessionObserver.onSessionEvent()
    }

    fun trackAppInstallEvent(apps: Set<String>) {
        val event = TrackInstallEvent(installedApps = apps)
        handleEvents(type = EventType.TRACK_INSTALL, events = listOf(event))
    }

    fun trackTransaction(
        transaction: Transaction,
        bonuses: List<BonusInfo>,
        product: ProductInfo? = null,
        impression: Impression? = null
    ) {
        // One TransactionEvent is made per bonus, so three bonuses yield three events, and an
        // empty list yields none, though activity is still reported.
        val events = bonuses.map { bonus ->
            TransactionEvent.create(
                info = transaction,
                bonus = bonus,
                sessionNumber = generalPrefs.globalSessionCounter,
                impression = impression,
                product = product,
                subscription = subscriptionStatus,
                inApp = inAppStatus,
                levelState = levelState,
                sessionId = sessionId
            )
        }
        handleEvents(type = EventType.TRANSACTION, events = events)

        sessionObserver.onSessionEvent()
    }

    fun trackFirebaseMappingEvent(appInstanceId: String) {
        val event = FirebaseMappingEvent(appInstanceId = appInstanceId)
        handleEvents(type = EventType.FIREBASE_MAPPING, events = listOf(event))
    }

    fun trackMailingStatusMappingEvent(email: String) {
        val event = MailingStatusMappingEvent(email = email)
        handleEvents(type = EventType.MAILING_STATUS_MAPPING, events = listOf(event))
    }

    /**
     * Purchase-type and failure events need extra data from extraParams; every other type becomes
     * a plain campaign impression event.
     */
    fun track(type: EventType, impression: Impression, extraParams: Map<String, Any>? = null) {
        when (type) {
            EventType.IMPRESSION_FAIL -> {
                // A missing map, missing key or non-String value all fall back to the reason
                // "Unknown".
                val reason = extraParams?.get(ImpressionFailEvent.FAIL_REASON) as? String ?: "Unknown"
                trackImpressionFailEvent(impression = impression, reason = reason)
            }

            EventType.IN_APP, EventType.TRIAL_ACTIVATION, EventType.PAID_SUBSCRIPTION_ACTIVATION -> {
                // extraParams must hold a PurchaseInfo under PURCHASE_INFO; with a null map or
                // missing key, the non-null cast throws.
                val purchaseInfo = extraParams?.get(ProductPurchaseEvent.PURCHASE_INFO) as PurchaseInfo
                trackPurchaseEvent(type = type, impression = impression, purchaseInfo = purchaseInfo)
            }

            else -> trackCommonEvents(type = type, impressions = listOf(impression))
        }
        sessionObserver.onSessionEvent()
    }

    /**
     * Every impression in the list becomes a campaign impression event under the given type, sent
     * together in one handleEvents call.
     */
    fun track(type: EventType, impressions: List<Impression>) {
        trackCommonEvents(type = type, impressions = impressions)
        sessionObserver.onSessionEvent()
    }

    fun trackAdsEvent(type: EventType, impression: Impression, data: AdsImpressionData) {
        // data must be the impression class matching the type, or the cast throws; any other type
        // returns without tracking, and no session activity is reported here.
        val event = when (type) {
            EventType.IRON_SOURCE_ADS_IMPRESSION -> AdsImpressionEvent.create (
                impression = impression,
                adsImpression = data as IronSourceImpressionData,
                subscription = subscriptionStatus.stringValue,
                inApp = inAppStatus.stringValue,
                levelState = levelState,
                sessionId = sessionId
            )
            EventType.APPLOVIN_ADS_IMPRESSION -> AdsImpressionEvent.create (
                impression = impression,
                adsImpression = data as ApplovinImpressionData,
                subscription = subscriptionStatus.stringValue,
                inApp = inAppStatus.stringValue,
                levelState = levelState,
                sessionId = sessionId
            )
            else -> return
        }
        handleEvents(type = type, events = listOf(event))
    }

    /**
     * Reads the session id and the open and last-activity timestamps the observer reports; an end
     * event is sent only when the id is present and both timestamps are positive.
     */
    private fun checkFailedSession() {
        val sessionId = sessionObserver.sessionId
        val openTimestamp = sessionObserver.sessionOpenTimestamp
        val closeTimestamp = sessionObserver.sessionLastActivityTimestamp
        Logger.log("checkFailedSession() session=$sessionId openTime=$openTimestamp closeTime=$closeTimestamp")
        if (sessionId == null) return
        if (openTimestamp <= 0 || closeTimestamp <= 0) return
        // The observer's values are in millis, so toFloatingSeconds converts them to match the
        // seconds used by onBackground.
        val endSessionEvent = StartEndSessionEvent(
            sessionId = sessionId,
            openTimestamp = openTimestamp.toFloatingSeconds(),
            closeTimestamp = closeTimestamp.toFloatingSeconds()
        )
        trackSessionEndEvent(event = endSessionEvent)
    }

    /**
     * The flag is set only after migrate returns, so a throw inside migrate leaves it false and
     * the migration is retried at the next construction.
     */
    private fun runMigrations() {
        if (!generalPrefs.hasMigratedEventsStorage) {
            migration.migrate()
            generalPrefs.hasMigratedEventsStorage = true
        }
    }

    /**
     * The new id is set before the launch event is built and before the observer learns it, so
     * later events and the observer share the same id.
     */
    internal fun onSessionStart() {
        sessionId = UUID.randomUUID().toString()
        trackAppLaunch()
        sessionObserver.onSessionStarted(newSessionId = sessionId)
    }

    /**
     * The launch event holds only the two status strings, with no session id or level state.
     */
    private fun trackAppLaunch() {
        val event = SimpleAnalyticsEvent(
            subscriptionStatus = subscriptionStatus.stringValue,
            inAppStatus = inAppStatus.stringValue
        )
        handleEvents(type = EventType.APP_LAUNCH, events = listOf(event))
    }

    private fun trackCommonEvents(type: EventType, impressions: List<Impression>) {
        val events = impressions.map { impression ->
            CampaignImpressionEvent.create(
                impression = impression,
                subscription = subscriptionStatus.stringValue,
                inApp = inAppStatus.stringValue,
                levelState = levelState,
                sessionId = sessionId
            )
        }
        handleEvents(type = type, events = events)
    }

    private fun trackPurchaseEvent(
        type: EventType,
        impression: Impression,
        purchaseInfo: PurchaseInfo
    ) {
        val event = ProductPurchaseEvent.create(
            impression = impression, purchase = purchaseInfo,
            subscription = subscriptionStatus.stringValue,
            inApp = inAppStatus.stringValue,
            levelState = levelState,
            sessionId = sessionId
        )

        handleEvents(type = type, events = listOf(event))
    }

    /**
     * The failure event is built without a session id, unlike the other impression-based events.
     */
    private fun trackImpressionFailEvent(impression: Impression, reason: String) {
        val event = ImpressionFailEvent.create(
            impression = impression,
            reason = reason,
            subscription = subscriptionStatus.stringValue,
            inApp = inAppStatus.stringValue,
            levelState = levelState
        )

        handleEvents(type = EventType.IMPRESSION_FAIL, events = listOf(event))
    }

    private fun trackSessionEndEvent(event: StartEndSessionEvent) {
        handleEvents(type = EventType.SESSION_START_END, events = listOf(event))
    }

    /**
     * The when has no else branch, so an added EventType fails to compile until it is mapped to an
     * event class here.
     */
    private fun createEventHandlers() {
        EventType.entries.forEach { type ->
            val eventHandler = when (type) {
                EventType.APP_LAUNCH -> createHandler(classFrom = SimpleAnalyticsEvent::class.java, withType = type)
                EventType.TRACK_INSTALL -> createHandler(classFrom = TrackInstallEvent::class.java, withType = type)
                EventType.TRANSACTION -> createHandler(classFrom = TransactionEvent::class.java, withType = type)
                EventType.FIREBASE_MAPPING -> createHandler(classFrom = FirebaseMappingEvent::class.java, withType = type)
                EventType.MAILING_STATUS_MAPPING -> createHandler(classFrom = MailingStatusMappingEvent::class.java, withType = type)
                EventType.SESSION_START_END -> createHandler(classFrom = StartEndSessionEvent::class.java, withType = type)
                EventType.IMPRESSION, EventType.CLICK, EventType.ADS_CLICK -> createHandler(classFrom = CampaignImpressionEvent::class.java, withType = type)
                EventType.IMPRESSION_FAIL -> createHandler(classFrom = ImpressionFailEvent::class.java, withType = type)
                EventType.IN_APP, EventType.TRIAL_ACTIVATION, EventType.PAID_SUBSCRIPTION_ACTIVATION -> createHandler(classFrom = ProductPurchaseEvent::class.java, withType = type)
                EventType.IRON_SOURCE_ADS_IMPRESSION, EventType.APPLOVIN_ADS_IMPRESSION -> createHandler(classFrom = AdsImpressionEvent::class.java, withType = type)
                EventType.SESSION_EVENT -> createHandler(classFrom = CustomSessionEvent::class.java, withType = type)
            }
            eventHandlers[type] = eventHandler
        }
    }

    /**
     * Ties the handler's generic type to the event class it will deserialize and send, along with
     * the type it reports under.
     */
    private fun <T> createHandler(classFrom: Class<T>, withType: EventType): EventHandler<T> where T : EventModel {
        return EventHandler(classOf = classFrom, context = context, client = client, authManager = authManager, type = withType)
    }

    /**
     * A type without a handler is skipped silently through the safe cast, and the unchecked cast
     * means the list's element class is not checked against the handler's.
     */
    private fun handleEvents(type: EventType, events: List<EventModel>) {
        // Each handler is registered for the event class matching its type
        @Suppress("UNCHECKED_CAST")
        (eventHandlers[type] as? EventHandler<EventModel>)?.handleEvents(events = events)
    }
}

/**
 * Among the listed types, only IMPRESSION returns true; the else branch also gives false.
 */
internal val EventType.shouldTrackChildCampaigns: Boolean
    get() = when (this) {
        EventType.APP_LAUNCH -> false
        EventType.IMPRESSION -> true
        EventType.IMPRESSION_FAIL -> false
        EventType.CLICK -> false
        EventType.ADS_CLICK -> false
        EventType.IN_APP -> false
        EventType.TRIAL_ACTIVATION -> false
        EventType.PAID_SUBSCRIPTION_ACTIVATION -> false
        EventType.IRON_SOURCE_ADS_IMPRESSION -> false
        EventType.APPLOVIN_ADS_IMPRESSION -> false
        EventType.SESSION_START_END -> false
        EventType.SESSION_EVENT -> false
        EventType.TRACK_INSTALL -> false
        EventType.FIREBASE_MAPPING -> false
        EventType.MAILING_STATUS_MAPPING -> false
        EventType.TRANSACTION -> false
        else -> false
    }
