/*
 * Acts as the entry point of the SDK. Its constructor builds the storage, network, analytics and
 * campaign collaborators, restores cached user state, and applies the stored or bundled campaigns
 * context before any remote one arrives. Public setters push user state to the providers and
 * persist it, and they emit change events only when the stored value differs. Tracking methods
 * look up the last campaign request that CampaignsTracker recorded for a campaign type, build an
 * impression from it and pass it to AnalyticsTracker. Remote contexts from CampaignsLoader replace
 * the in-memory configuration once the local context is ready, and foreground and background
 * callbacks start and stop the collaborators.
 */
package com.talvotix.sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talvotix.sdk.analytics.AnalyticsTracker
import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.shouldTrackChildCampaigns
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.core.AdvertisingInfoController
import com.talvotix.sdk.core.CampaignUpdateHandler
import com.talvotix.sdk.core.CampaignsLoader
import com.talvotix.sdk.core.CampaignsProvider
import com.talvotix.sdk.core.CampaignsStorage
import com.talvotix.sdk.core.CampaignsTracker
import com.talvotix.sdk.core.ContentProvider
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.LimitsHolder
import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.core.lto.LtoPrefsStorage
import com.talvotix.sdk.counter.CounterStorage
import com.talvotix.sdk.currency.CurrencyRatesController
import com.talvotix.sdk.features.Features
import com.talvotix.sdk.features.FeaturesProvider
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignInAppProduct
import com.talvotix.sdk.model.CampaignSubscriptionProduct
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.ContentItem
import com.talvotix.sdk.model.ContextSyncTime
import com.talvotix.sdk.model.DefaultProduct
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.config.User
import com.talvotix.sdk.model.toMillis
import com.talvotix.sdk.model.nestedCampaignType
import com.talvotix.sdk.model.supportNestedAdsCampaigns
import com.talvotix.sdk.model.isAdsCampaign
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.Environment
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.interceptor.HttpLogInterceptor
import com.talvotix.sdk.network.interceptor.RequestHeaderInterceptor
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.purchases.PurchaseTracker
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.session.SessionStateOwner
import com.talvotix.sdk.session.onBackground
import com.talvotix.sdk.session.onForeground
import com.talvotix.sdk.utils.ClientIdProvider
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.isAppInstalled
import com.talvotix.sdk.utils.extensions.loadStringFromFile
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

/**
 * The whole local setup runs synchronously in the init block on the constructing thread. That
 * includes reading the stored context and parsing the bundled default config asset. Remote loading
 * is requested through update(), which initialSetup, resetAndForceUpdate and some setters call.
 */
class Talvotix(
    private val androidApp: Application,
    private val config: TalvotixConfig
) {
    /**
     * Read live from the SessionCounter on every access, so it reflects the global session count
     * persisted in GeneralStorage.
     */
    val sessionNumber: Int
        get() = sessionCounter.getGlobalCounter()

    /**
     * The getter always reads GeneralStorage, so the persisted environment is what callers see,
     * not the backing field.
     */
    var environment: Environment = Environment.PROD
        get() = generalStorage.environment
        set(value) {
            field = value
            // Re-assigning the current environment returns early, so the token reset and reload
            // happen only on a real change.
            if (generalStorage.environment == value) {
                return
            }
            generalStorage.environment = value
            // The token is reset before reloading so that the next request authorizes against the
            // new environment.
            authManager.resetToken()
            // Before initialSetup the loader is not triggered; initialSetup later calls update()
            // itself.
            if (isSetup) {
                update()
            }
        }

    /**
     * The getter reads the persisted media source. The setter also pushes the value to
     * CampaignsLoader so that subsequent loads use it.
     */
    var mediaSource: MediaSource = MediaSource()
        get() = generalStorage.mediaSource
        set(value) {
            field = value
            if (generalStorage.mediaSource == value) {
                return
            }
            generalStorage.mediaSource = value
            campaignsLoader.mediaSource = value
            // Unlike the environment setter, this reloads even before initialSetup has run.
            update()
        }

    /**
     * The value is pushed to three consumers on every assignment. Storage and
     * referrerChangeSubject are touched only when the value differs from the persisted one. During
     * init() this setter is fed the stored value, so no event is emitted then.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            campaignProvider.referrerId = value
            featuresProvider.referrerId = value
            campaignUpdateHandler.referrerId = value
            if (generalStorage.referrerId != value) {
                generalStorage.referrerId = value
                referrerChangeSubject.onNext(Unit)
            }
        }

    var adjustId: String? = null
        set(value) {
            field = value
            // Null or empty ids are ignored entirely, and so is an id equal to the stored one.
            // Only a new non-empty id resets the token and immediately fetches a fresh one.
            if (!value.isNullOrEmpty() && generalStorage.adjustId != value) {
                generalStorage.adjustId = value
                authManager.resetToken()
                authManager.fetchAuthorizationToken()
            }
        }

    /**
     * Each assignment is propagated to five consumers, including analytics. The persisted string,
     * and therefore the change event, updates only when the value's stringValue differs from what
     * GeneralStorage holds.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value
            campaignProvider.subscriptionStatus = value
            analyticsTracker.subscriptionStatus = value
            ltoCampaignManager.subscriptionStatus = value
            featuresProvider.subscriptionStatus = value
            campaignUpdateHandler.subscriptionStatus = value
            if (generalStorage.subscriptionState != value.stringValue) {
                generalStorage.subscriptionState = value.stringValue
                subscriptionStatusChangeSubject.onNext(Unit)
            }
        }

    /**
     * The setter is private, so this status changes only inside the class: in init(), in
     * checkInAppStatusIsActual and in saveInAppPurchase. All of these except init() only ever move
     * it to PURCHASED.
     */
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        private set(value) {
            field = value
            campaignProvider.inAppStatus = value
            analyticsTracker.inAppStatus = value
            ltoCampaignManager.inAppStatus = value
            featuresProvider.inAppStatus = value
            campaignUpdateHandler.inAppStatus = value
            if (generalStorage.inAppStatus != value.stringValue) {
                generalStorage.inAppStatus = value.stringValue
                inAppStatusChangeSubject.onNext(Unit)
            }
        }

    /**
     * Propagated like subscriptionStatus, but not to AnalyticsTracker. Change events fire only
     * when the persisted string differs.
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value
            campaignProvider.authorizationStatus = value
            ltoCampaignManager.authorizationStatus = value
            featuresProvider.authorizationStatus = value
            campaignUpdateHandler.authorizationStatus = value
            if (generalStorage.authorizationStatus != value.stringValue) {
                generalStorage.authorizationStatus = value.stringValue
                authorizationStatusChangeSubject.onNext(Unit)
            }
        }

    /**
     * Only persisted; no provider or tracker is notified, and no reload happens when consent
     * changes.
     */
    var isGdprGranted: Boolean = false
        get() = generalStorage.isGdprGranted
        set(value) {
            field = value
            if (generalStorage.isGdprGranted != value) {
                generalStorage.isGdprGranted = value
            }
        }

    /**
     * Sets the global Logger flag. The initializer value true is not pushed to Logger until this
     * setter is assigned.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            Logger.isEnabled = value
        }

    /**
     * A real change mutates the authorization config in place, drops the token and reloads
     * regardless of isSetup. The same persisted flag is also read once by initConfig when building
     * UserConfig.
     */
    var turnOffGeoIP: Boolean = false
        get() = generalStorage.turnOffGeoIP
        set(value) {
            field = value
            if (generalStorage.turnOffGeoIP == value) {
                return
            }
            generalStorage.turnOffGeoIP = value
            authManager.config.turnOffGeoIP = value
            authManager.resetToken()
            update()
        }

    /**
     * The lazy delegates form a dependency graph that resolves on first use. For example,
     * campaignProvider pulls in ltoCampaignManager, which pulls in campaignsTracker, which pulls
     * in sessionCounter and limitsHolder. Declaration order therefore does not matter.
     */
    private val generalStorage by lazy { GeneralStorage(androidApp) }
    private val limitsHolder by lazy { LimitsHolder(generalStorage) }
    /**
     * Builds its own LtoPrefsStorage and a CounterStorage. ltoCampaignManager creates a separate
     * LtoPrefsStorage instance over the same Application.
     */
    private val campaignsTracker by lazy {
        CampaignsTracker(
            sessionCounter,
            generalStorage,
            LtoPrefsStorage(androidApp),
            CounterStorage(androidApp),
            limitsHolder
        )
    }
    private val campaignProvider: CampaignsProvider by lazy {
        CampaignsProvider(
            androidApp,
            campaignsTracker,
            ltoCampaignManager,
            generalStorage,
            limitsHolder
        )
    }
    private val campaignsStorage by lazy { CampaignsStorage(androidApp) }
    private val ltoCampaignManager by lazy {
        LtoCampaignManager(
            androidApp,
            campaignsTracker,
            LtoPrefsStorage(androidApp)
        )
    }
    /**
     * Created eagerly, unlike its neighbours. Its content is replaced wholesale by each context
     * that is applied.
     */
    private val contentProvider = ContentProvider()
    private val featuresProvider: FeaturesProvider by lazy {
        FeaturesProvider(
            campaignsTracker,
            generalStorage
        )
    }
    private val sessionCounter by lazy {
        SessionCounter(generalStorage)
    }
    private val campaignUpdateHandler by lazy {
        CampaignUpdateHandler(
            androidApp,
            campaignsTracker,
            ltoCampaignManager,
            generalStorage,
        )
    }
    /**
     * All lateinit fields below are assigned in init(), which runs from the constructor. Any
     * access from code that could run before init() completes would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var userConfig: UserConfig
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var purchaseTracker: PurchaseTracker
    internal lateinit var authManager: AuthorizationManager
        private set
    private lateinit var adsInfoController: AdvertisingInfoController
    private lateinit var campaignsLoader: CampaignsLoader
    private lateinit var currencyController: CurrencyRatesController
    /**
     * Guards initialSetup against repeated runs and keeps the environment setter from reloading
     * before setup.
     */
    private var isSetup: Boolean = false
    /**
     * Non-null only between registerReceiver on foreground and unregisterReceiver on background.
     */
    private var packageAddedReceiver: BroadcastReceiver? = null
    /**
     * Products from the active context. It is filled first from the stored context, then from the
     * bundled default only if still empty, and replaced by each remote context.
     */
    private var defaultProducts: List<DefaultProduct> = emptyList()
    /**
     * Package names checked by checkAppInstalls. The same precedence applies as for
     * defaultProducts.
     */
    private var trackedAppIds: Set<String> = emptySet()

    /**
     * A PublishSubject, so subscribers see only remote contexts applied after they subscribe, not
     * earlier ones.
     */
    private val configLoadedSubject = PublishSubject.create<Unit>()
    /**
     * Set to true once the local context has been applied. The limits and product getters throw
     * while it is false.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * A BehaviorSubject replays its latest item, so late subscribers to observeInitialized get the
     * initialization signal immediately. It is also one input of the combineLatest in
     * observeContextLoaded.
     */
    private val initLocalContextEvent: Subject<Unit> = BehaviorSubject.create()
    private val subscriptionStatusChangeSubject: Subject<Unit> = PublishSubject.create()
    private val inAppStatusChangeSubject: Subject<Unit> = PublishSubject.create()
    private val authorizationStatusChangeSubject: Subject<Unit> = PublishSubject.create()
    private val referrerChangeSubject: Subject<Unit> = PublishSubject.create()

    /**
     * Stays null until the first remote context is applied in onContextLoaded. It pairs the device
     * time of application with the context build time.
     */
    var contextSyncTime: ContextSyncTime? = null
        private set
    /**
     * Comes from UserConfig, built in initConfig from config.userId or from the id
     * ClientIdProvider persists.
     */
    val clientId: String
        get() = userConfig.user.id
    /**
     * Persists only changed values. A non-null change also sends a mapping event, while clearing
     * to null is stored silently.
     */
    var firebaseAppInstanceId: String?
        get() = generalStorage.firebaseInstanceId
        set(value) {
            if (generalStorage.firebaseInstanceId != value) {
                generalStorage.firebaseInstanceId = value
                if (value != null) {
                    analyticsTracker.trackFirebaseMappingEvent(value)
                }
            }
        }

    /**
     * When no limits were applied from any context, a default Limits() instance is returned rather
     * than null.
     */
    val limits: Limits
        get() {
            if (!isInitialized()) {
                throw IllegalStateException("Can't access limits before client was not initialized.")
            }
            return limitsHolder.rawLimits ?: Limits()
        }

    /**
     * The filter guarantees a non-null type, so the !! below cannot fail. For example, products
     * typed [SUBSCRIPTION, CONSUMABLE, null] give one in-app product here, one subscription
     * product below, and the null-typed one appears in neither.
     */
    val inappProducts: List<CampaignInAppProduct>
        get() {
            if (!isInitialized()) {
                throw IllegalStateException("Can't access products before client was not initialized.")
            }
            return defaultProducts
                .filter { it.type == ProductType.CONSUMABLE || it.type == ProductType.NON_CONSUMABLE }
                .map {
                    CampaignInAppProduct(
                        it.productId,
                        it.productContext,
                        null,
                        it.type!!
                    )
                }
        }

    val subscriptionProducts: List<CampaignSubscriptionProduct>
        get() {
            if (!isInitialized()) {
                throw IllegalStateException("Can't access products before client was not initialized.")
            }
            return defaultProducts
                .filter { it.type == ProductType.SUBSCRIPTION }
                .map {
                    CampaignSubscriptionProduct(
                        it.productId,
                        it.productContext,
                        null
                    )
                }
        }

    /**
     * Returns the provider itself, so later context updates applied to it are visible through the
     * same object.
     */
    val features: Features
        get() = featuresProvider

    /**
     * Reads storage on every call. It is true as soon as any remote context has been persisted,
     * including one from a previous app run.
     */
    val isConfigLoaded: Boolean
        get() = campaignsStorage.loadCampaignsContext() != null

    /**
     * The order matters here. init() must assign the lateinit collaborators before
     * checkInAppStatusIsActual and the lifecycle callbacks can touch them.
     */
    init {
        SessionStateOwner.init(androidApp)
        init()
        checkInAppStatusIsActual()

        // Foreground and background callbacks are registered after setup, so onAppForeground can
        // rely on every lateinit field being assigned.
        SessionStateOwner.onForeground(::onAppForeground)
        SessionStateOwner.onBackground(::onAppBackground)
    }

    /*
     * Setup & Initialization.
     */

    fun initialSetup() {
        // A second call is a no-op. The flag is set before the work, so code triggered during
        // setup already sees isSetup as true.
        if (isSetup) {
            return
        }
        isSetup = true

        // Campaign loading is requested first; the session counter and trackers are started after
        // it.
        update()
        sessionCounter.start()
        analyticsTracker.start()
        ltoCampaignManager.setup()
        adsInfoController.setup()
        currencyController.init()
        checkAppInstalls()
    }

    fun isInitialized(): Boolean {
        return isInitialized.get()
    }

    fun observeInitialized(): Observable<Unit> {
        return initLocalContextEvent
    }

    fun update() {
        campaignsLoader.load()
    }

    /**
     * Drops the persisted context and the in-memory config, falling back to the bundled default.
     * It then clears the token so that the reload authorizes again.
     */
    fun resetAndForceUpdate() {
        campaignsStorage.reset()
        resetCachedConfig()
        authManager.resetToken()
        update()
    }

    /**
     * Emissions are delivered on the main thread, while the other status observables below emit on
     * whichever thread called the setter.
     */
    fun observeConfigLoaded(): Observable<Unit> {
        return configLoadedSubject.observeOn(AndroidSchedulers.mainThread())
    }

    fun observeSessionNumberChanged(): Observable<Int> {
        return sessionCounter.observeSessionChanged()
    }

    fun observeSubscriptionStatusChanged(): Observable<Unit> {
        return subscriptionStatusChangeSubject
    }

    fun observeInAppStatusChanged(): Observable<Unit> {
        return inAppStatusChangeSubject
    }

    fun observeAuthorizationStatusChanged(): Observable<Unit> {
        return authorizationStatusChangeSubject
    }

    fun observeReferrerChanged(): Observable<Unit> {
        return referrerChangeSubject
    }

    fun observePurchasedProductsChanged(): Observable<Unit> {
        return campaignsTracker.observePurchasedProductsChange()
    }

    /**
     * Clears persisted and tracker state only. In-memory config such as campaigns, limits,
     * products and content stays until another context is applied.
     */
    fun resetState() {
        generalStorage.reset()
        campaignsStorage.reset()
        campaignsTracker.reset()
        analyticsTracker.reset()
        ltoCampaignManager.reset()
        purchaseTracker.reset()
    }

    fun tweakAnalyticsConfig(config: AnalyticsConfiguration) {
        Logger.log("Setup analytics config: $config")
        analyticsTracker.setupAnalyticsConfig(config)
    }

    fun resetAnalyticsConfig() {
        Logger.log("Reset analytics config")
        analyticsTracker.resetAnalyticsConfig()
    }

    /**
     * When a request for the campaign's type was recorded, that request's campaign, event and
     * parameters are used, and the arguments are ignored. Only without a recorded request does it
     * fall back to the given campaign and event, marked as not default.
     */
    fun getLastImpression(campaign: Campaign, event: String): Impression {
        campaignsTracker.getLastCampaignRequest(campaign.type)?.let {
            return campaignsTracker.getLastImpression(
                it.campaign,
                it.isDefaultCampaign,
                it.eventName,
                null,
                it.eventParams,
                it.creativeId
            )
        } ?: return campaignsTracker.getLastImpression(campaign, false, event, null, null, null)
    }

    /**
     * Builds the impression straight from the type and name without consulting the last recorded
     * request, and always marks it as not default.
     */
    fun getLastImpression(
        type: CampaignType,
        name: String,
        event: String,
        eventParams: Map<String, String>? = null,
        creativeId: String?
    ): Impression {
        return campaignsTracker.getLastImpression(
            type,
            name,
            false,
            event,
            null,
            eventParams,
            creativeId
        )
    }

    /*
     * Campaigns updates
     */

    fun subscribeCampaignUpdates(campaignName: String): Observable<Campaign> {
        return campaignUpdateHandler.subscribeCampaignUpdates(campaignName)
    }

    fun unsubscribeCampaignUpdates(campaignName: String) {
        campaignUpdateHandler.unsubscribeCampaignUpdates(campaignName)
    }

    /*
     * Limited Time Offer Campaigns
     */

    fun getLimitedOffers(): List<LtoInfo> {
        // Snapshot of the manager's current active offers; observeLimitedOffers emits later
        // updates.
        return ltoCampaignManager.activeOffers
    }

    fun completeOffer(campaignName: String) {
        ltoCampaignManager.completeLtoCampaign(campaignName)
    }

    fun observeLimitedOffers(): Observable<List<LtoInfo>> {
        return ltoCampaignManager.updatedActiveOffersSubject
    }

    fun observeCompleteOfferEvents(): Observable<LtoInfo> {
        return ltoCampaignManager.completeOfferSubject.observeOn(AndroidSchedulers.mainThread())
    }

    fun observeOfferAdded(): Observable<LtoInfo> {
        return ltoCampaignManager.offerAddedSubject
    }

    fun observeOfferUpdated(): Observable<LtoInfo> {
        return ltoCampaignManager.offerUpdatedSubject
    }

    fun observeOfferRemoved(): Observable<LtoInfo> {
        return ltoCampaignManager.offerRemovedSubject
    }

    /*
     * Utils
     */

    fun hasProcessedPurchase(product: String): Boolean {
        return campaignsTracker.allUsedProducts.contains(product)
    }

    fun getContentList(
        groupKey: String,
        contentKey: String,
        tags: List<String> = emptyList()
    ): List<ContentItem> {
        return contentProvider.getContentList(groupKey, contentKey, tags)
    }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getEarliestContent(groupKey, contentKey)
    }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getLatestContent(groupKey, contentKey)
    }

    fun exchangeCurrency(currency: String, amount: Double): Double? {
        if (!config.enableCurrencyExchange) {
            Logger.logError("Can't perform exchange for $currency. Currency exchanger was disabled.")
            return null
        }

        return currencyController.exchange(currency, amount)
    }

    fun setGameMode(mode: String?) {
        analyticsTracker.levelState.mode = mode
    }

    fun setGameMaxLevel(maxLevel: Int?) {
        analyticsTracker.levelState.maxLevel = maxLevel
    }

    fun setGameLevel(level: Int?) {
        analyticsTracker.levelState.level = level
    }

    fun setUserEmail(email: String) {
        analyticsTracker.trackMailingStatusMappingEvent(email)
    }

    /*
     * Interaction points
     */

    fun campaign(
        event: String,
        triggerParams: Map<String, Any>? = null,
        silently: Boolean = false
    ): Campaign? {
        // Silent lookups bypass the default-campaign bookkeeping below.
        if (silently) {
            return campaignProvider.getCampaignSilently(event, triggerParams)
        }

        val campaignData = campaignProvider.provideCampaign(event, triggerParams)
        // Serving a bundled default campaign is recorded in UserConfig by its type's rawValue.
        if (campaignData?.isDefaultCampaign == true) {
            onDefaultCampaignProvided(campaignData.campaign.type)
        }
        return campaignData?.campaign
    }

    fun isCampaignAvailableFor(
        campaignName: String,
        event: String,
        triggerParams: Map<String, Any>? = null
    ): Boolean {
        return campaignProvider.isCampaignAvailable(campaignName, event, triggerParams)
    }

    fun trackCustomEvent(event: String, properties: Map<String, Any>? = null) {
        analyticsTracker.trackCustomSessionEvent(event, properties)
    }

    /**
     * Records the impression in CampaignsTracker first, then sends the analytics event for the
     * parent and, when the event type allows it, for all of its nested campaigns.
     */
    fun trackImpression(type: CampaignType) {
        campaignsTracker.trackImpression(type)
        trackCampaign(EventType.IMPRESSION, type)
    }

    /**
     * Same as trackImpression, but nested campaigns are never tracked, even when the event type
     * would allow it.
     */
    fun trackParentCampaignImpression(type: CampaignType) {
        campaignsTracker.trackImpression(type)
        trackCampaign(EventType.IMPRESSION, type, trackChildren = false)
    }

    /**
     * Sends impressions only for nested campaigns whose productId is in productIds, as one batch.
     * It does not record an impression in CampaignsTracker.
     */
    fun trackProductsImpression(type: CampaignType, productIds: List<String>) {
        val impression = campaignsTracker.getLastCampaignRequest(type)
        if (impression == null) {
            Logger.logError("Can't track nested products impression. Associated campaign for type $type was not found.")
            return
        }

        trackNestedCampaigns(EventType.IMPRESSION, impression, productIds)
    }

    fun trackAdsImpression(type: CampaignType, data: AdsImpressionData) {
        // Only ads campaign types are accepted; for any other type this only logs.
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads impression. Invalid campaign type: $type")
            return
        }

        // A rewarded-video type is mapped to the last presented reward type before tracking; any
        // other type is kept as is.
        val originType = resolveOriginAdsCampaignType(type)
        // The analytics event is chosen by the data subclass. Any other AdsImpressionData subtype
        // is rejected below.
        val eventType = when (data) {
            is ApplovinImpressionData -> EventType.APPLOVIN_ADS_IMPRESSION
            is IronSourceImpressionData -> EventType.IRON_SOURCE_ADS_IMPRESSION
            else -> null
        }

        if (eventType == null) {
            Logger.logError("Can't track ads impression. Unknown impression data: $data")
            return
        }

        // Types that support nested ads campaigns record a nested ads impression and attribute the
        // event to the nested campaign of the last clicked product. Otherwise the event is
        // attributed to the campaign itself.
        if (originType.supportNestedAdsCampaigns) {
            campaignsTracker.trackNestedAdsImpression(originType)
            trackNestedAdsCampaignImpression(originType, eventType, data)
        } else {
            campaignsTracker.trackImpression(originType)
            trackAdsCampaignEvent(eventType, originType, data)
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) {
        trackCampaign(EventType.IMPRESSION_FAIL, type, properties = mapOf("reason" to reason))
    }

    fun trackClick(type: CampaignType) {
        campaignsTracker.trackClick(type)
        trackCampaign(EventType.CLICK, type)
    }

    /**
     * The productId both records which product was clicked and selects the nested campaign whose
     * name the event carries.
     */
    fun trackProductClick(type: CampaignType, productId: String) {
        campaignsTracker.trackClick(type, productId)
        trackCampaign(EventType.CLICK, type, productId)
    }

    /**
     * Records the click in CampaignsTracker under the resolved origin type before sending
     * ADS_CLICK.
     */
    fun trackAdsClick(type: CampaignType) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originType = resolveOriginAdsCampaignType(type)
        campaignsTracker.trackClick(originType)
        trackCampaign(EventType.ADS_CLICK, originType)
    }

    /**
     * Sends only the ADS_CLICK analytics event; no click is recorded in CampaignsTracker here.
     */
    fun trackAdsProductClick(type: CampaignType, productId: String) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originType = resolveOriginAdsCampaignType(type)
        trackCampaign(EventType.ADS_CLICK, originType, productId)
    }

    /**
     * The amount is formatted with Double.toString. For example, 4.99 becomes "4.99", 5.0 becomes
     * "5.0" and 10000000.0 becomes "1.0E7".
     */
    fun trackSubscriptionActivation(
        trial: Boolean,
        productId: String,
        amount: Double,
        currency: String,
        purchaseToken: String? = null,
        signature: String? = null
    ) {
        trackSubscriptionActivation(
            trial,
            productId,
            amount.toString(),
            currency,
            purchaseToken,
            signature
        )
    }

    fun trackSubscriptionActivation(
        trial: Boolean,
        productId: String,
        price: String,
        currency: String,
        purchaseToken: String? = null,
        signature: String? = null
    ) {
        // Trial and paid activations share the same flow and differ only in the event type.
        val event =
            if (trial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION
        val type = campaignsTracker.getClickedCampaignType(productId)
        // The campaign must be found through the product's recorded click. Without one, nothing is
        // recorded, no offer or feature state changes and no validation runs.
        if (type == null) {
            Logger.logError(
                "Can't track subscription activation event." +
                        " Linked campaign was not found for product: $productId"
            )
            return
        }
        // Tracker, offer and feature state are updated before the analytics event is sent.
        campaignsTracker.trackSubscriptionPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        featuresProvider.onProductPurchase()

        trackCampaign(
            event, type, productId,
            mapOf(PURCHASE_INFO_KEY to PurchaseInfo(ProductInfo(productId, price, currency), purchaseToken)),
        )

        // Server validation is requested only when both token and signature are present. The
        // second PurchaseRecord argument is true for subscriptions here and false in the in-app
        // paths.
        if (purchaseToken != null && signature != null) {
            purchaseTracker.validatePurchase(
                PurchaseRecord(productId, true, purchaseToken, signature)
            )
        }
    }

    /**
     * Used for purchases not tied to a clicked campaign. The impression comes from
     * CampaignsTracker's external subscription lookup, so no recorded click is required.
     */
    fun trackExternalSubscriptionActivation(
        trial: Boolean,
        productId: String,
        price: String,
        currency: String,
        purchaseToken: String? = null,
        signature: String? = null
    ) {
        val event = if (trial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION
        campaignsTracker.trackSubscriptionPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        featuresProvider.onProductPurchase()
        analyticsTracker.track(
            event,
            campaignsTracker.getExternalSubscriptionImpression(productId),
            mapOf(PURCHASE_INFO_KEY to PurchaseInfo(ProductInfo(productId, price, currency), purchaseToken)),
        )

        if (purchaseToken != null && signature != null) {
            purchaseTracker.validatePurchase(
                PurchaseRecord(productId, true, purchaseToken, signature)
            )
        }
    }

    /**
     * Delegates with the amount formatted by Double.toString, as in the subscription overload.
     */
    fun trackInApp(
        productId: String,
        amount: Double,
        currency: String,
        purchaseToken: String? = null,
        signature: String? = null
    ) {
        trackInApp(
            productId,
            amount.toString(),
            currency,
            purchaseToken,
            signature
        )
    }

    fun trackInApp(
        productId: String,
        price: String,
        currency: String,
        purchaseToken: String? = null,
        signature: String? = null
    ) {
        // As with subscriptions, an in-app purchase without a recorded click for the product is
        // only logged and leaves all state unchanged.
        val type = campaignsTracker.getClickedCampaignType(productId)
        if (type == null) {
            Logger.logError(
                "Can't track inapp purchase event." +
                        " Linked campaign was not found for product: $productId"
            )
            return
        }

        // The event is sent before saveInAppPurchase updates the trackers for this product.
        trackCampaign(
            EventType.IN_APP,
            type,
            productId,
            mapOf(PURCHASE_INFO_KEY to PurchaseInfo(ProductInfo(productId, price, currency), purchaseToken)),
        )

        saveInAppPurchase(productId)

        if (purchaseToken != null && signature != null) {
            purchaseTracker.validatePurchase(
                PurchaseRecord(productId, false, purchaseToken, signature)
            )
        }
    }

    /**
     * Like trackInApp, but the impression comes from the external in-app lookup, so no clicked
     * campaign is needed.
     */
    fun trackExternalInApp(
        productId: String,
        price: String,
        currency: String,
        purchaseToken: String? = null,
        signature: String? = null
    ) {
        analyticsTracker.track(
            EventType.IN_APP,
            campaignsTracker.getExternalInAppImpression(productId),
            mapOf(PURCHASE_INFO_KEY to PurchaseInfo(ProductInfo(productId, price, currency), purchaseToken)),
        )

        saveInAppPurchase(productId)

        if (purchaseToken != null && signature != null) {
            purchaseTracker.validatePurchase(
                PurchaseRecord(productId, false, purchaseToken, signature)
            )
        }
    }

    /**
     * Each of these three methods notifies CampaignUpdateHandler that the product was used. Only
     * rewards and bonuses also notify the offer manager.
     */
    fun trackRewardGranted(productId: String) {
        campaignsTracker.trackRewardGranted(productId)
        ltoCampaignManager.onRewardGranted(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    fun trackFreeBonusGranted(productId: String) {
        campaignsTracker.trackBonusGranted(productId)
        ltoCampaignManager.onBonusGranted(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    fun trackOrdinaryProductUsed(productId: String) {
        campaignsTracker.trackOrdinaryProductUsed(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    /**
     * An empty bonus list is rejected. The impression is looked up by the purchased product only
     * when purchase is given, and stays null otherwise.
     */
    fun trackIncomeTransaction(source: String, bonuses: List<BonusInfo>, purchase: ProductInfo? = null) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid income transaction. Bonus info can't be empty.")
            return
        }
        val impression = purchase
            ?.let { campaignsTracker.getLastImpressionByProduct(it.productId) }
        analyticsTracker.trackTransaction(
            Transaction.income(source),
            bonuses,
            purchase,
            impression
        )
    }

    /**
     * Expense and correction transactions carry no purchase or impression, only the bonuses.
     */
    fun trackExpenseTransaction(bonuses: List<BonusInfo>) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid expense transaction. Bonus info can't be empty.")
            return
        }

        analyticsTracker.trackTransaction(Transaction.expense(), bonuses)
    }

    fun trackCorrectionTransaction(bonuses: List<BonusInfo>) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid correction transaction. Bonus info can't be empty.")
            return
        }

        analyticsTracker.trackTransaction(Transaction.correction(), bonuses)
    }

    /*
     * Private
     */

    private fun init() {
        // The order below follows dependencies: UserConfig is needed by AuthorizationManager and
        // CampaignsLoader, and authManager is needed by most other collaborators.
        Logger.log("Client initialization.")

        // An explicit userId from the config takes precedence over the persisted generated client
        // id.
        val clientId = config.userId ?: ClientIdProvider(generalStorage).clientId
        initConfig(clientId)

        // One OkHttpClient is shared by the network client and the currency rates controller.
        val okHttpClient = createHttpClient()
        val networkClient = NetworkClient(okHttpClient, generalStorage)

        authManager = AuthorizationManager(networkClient, generalStorage, userConfig, sessionCounter)
        currencyController = CurrencyRatesController(
            androidApp, okHttpClient, generalStorage, config.enableCurrencyExchange, config.defaultCurrencyFile
        )
        analyticsTracker = AnalyticsTracker(
            androidApp,
            networkClient,
            authManager,
            generalStorage
        )

        campaignsLoader =
            CampaignsLoader(networkClient, authManager, generalStorage, sessionCounter, userConfig)
        purchaseTracker = PurchaseTracker(androidApp, networkClient, authManager)

        adsInfoController = AdvertisingInfoController(androidApp, generalStorage, authManager)

        // The remote-context subscription is made before the local context signals readiness; the
        // BehaviorSubject would replay that signal in any case.
        observeContextLoaded()
        initWithLocalContext()

        // Restores persisted statuses through the setters so they are propagated to every
        // provider. Since the values come from storage, the setters see no difference and emit no
        // change events.
        subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
        inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
        authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)
        referrerId = generalStorage.referrerId
    }

    /**
     * Only ever promotes the status to PURCHASED when the tracker holds purchased in-app products;
     * it never demotes it.
     */
    private fun checkInAppStatusIsActual() {
        if (campaignsTracker.purchasedInAppProducts.isNotEmpty()
            && inAppStatus != InAppStatus.PURCHASED
        ) {
            inAppStatus = InAppStatus.PURCHASED
        }
    }

    /**
     * combineLatest emits nothing until both sources have emitted, and then once for every remote
     * context. Each context is applied on the io scheduler. The returned Disposable is discarded,
     * hence the lint suppression.
     */
    @SuppressLint("CheckResult")
    private fun observeContextLoaded() {
        // Remote context is applied only once the local context has been initialized.
        Observables.combineLatest(
            initLocalContextEvent,
            campaignsLoader.observeContextLoaded()
        ) { _, context -> context }
            .observeOn(Schedulers.io())
            .subscribeBy(
                onNext = { context -> onContextLoaded(context) }
            )
    }

    /**
     * OkHttp application interceptors run in the order they are added, so HttpLogInterceptor wraps
     * RequestHeaderInterceptor. Connect, read and write timeouts are each 35 seconds.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(HttpLogInterceptor())
            .addInterceptor(RequestHeaderInterceptor())
            .connectTimeout(35, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .build()
    }

    private fun initConfig(clientId: String) {
        // The model Application is fully qualified because android.app.Application is imported
        // under the same simple name.
        val application = com.talvotix.sdk.model.config.Application(androidApp, generalStorage, config.applicationName)
        val user = User(clientId, generalStorage.isNewUser)
        userConfig = UserConfig(androidApp, generalStorage, application, user, turnOffGeoIP)
    }

    /**
     * The stored context is applied first so that the bundled default only fills gaps. Only then
     * is the client marked initialized and the event emitted.
     */
    private fun initWithLocalContext() {
        setupStoredContext()
        setupDefaultContext()
        isInitialized.set(true)
        initLocalContextEvent.onNext(Unit)
    }

    private fun setupStoredContext() {
        campaignsStorage.loadCampaignsContext()?.let {
            Logger.log("Init local context.")
            it.limits?.let { limits -> limitsHolder.initLimits(limits) }
            // Campaigns are parsed with clientId, which requires initConfig to have run already.
            campaignProvider.campaigns = it.parsedCampaigns(clientId)
            defaultProducts = it.defaultProducts.orEmpty()
            contentProvider.content = it.content
            featuresProvider.setupFeatures(it.features.orEmpty())
            trackedAppIds = it.trackedAppIds.orEmpty()
        }
    }

    /**
     * Default campaigns, default LTO content and default features are always applied, since they
     * are kept apart from the active ones. Limits, products, content and tracked apps are taken
     * only when still unset. For example, a stored context without trackedAppIds leaves the set
     * empty, so the default's list is used.
     */
    private fun setupDefaultContext() {
        loadDefaultContext()?.let {
            Logger.log("Init default context.")
            campaignProvider.defaultCampaigns = it.parsedCampaigns(clientId).orEmpty()
            ltoCampaignManager.defaultContent = it.defaultContent.orEmpty()
            if (!limitsHolder.hasLimits()) {
                it.limits?.let { limits -> limitsHolder.initLimits(limits) }
            }
            if (defaultProducts.isEmpty()) {
                defaultProducts = it.defaultProducts.orEmpty()
            }
            if (contentProvider.content == null) {
                contentProvider.content = it.content
            }
            if (trackedAppIds.isEmpty()) {
                trackedAppIds = it.trackedAppIds.orEmpty()
            }
            featuresProvider.setupDefaultFeatures(it.features.orEmpty())
        }
    }

    /**
     * Called on the io scheduler. The remote context overwrites the active configuration
     * wholesale: an absent product, feature or app list becomes empty. Only limits keep their
     * previous value when the context has none.
     */
    private fun onContextLoaded(context: CampaignsContext) {
        contextSyncTime = ContextSyncTime(System.currentTimeMillis(), context.contextBuildTime.toMillis())
        Logger.log("Init remote context. contextSyncTime=$contextSyncTime")

        // Persisting is started asynchronously before the context is applied in memory.
        backupContext(context)

        campaignProvider.campaigns = context.parsedCampaigns(clientId)
        context.limits?.let { limitsHolder.initLimits(it) }
        defaultProducts = context.defaultProducts.orEmpty()
        contentProvider.content = context.content
        featuresProvider.setupFeatures(context.features.orEmpty())
        trackedAppIds = context.trackedAppIds.orEmpty()

        // Emitted only after every field is updated, so configLoaded subscribers see the new
        // configuration.
        configLoadedSubject.onNext(Unit)
    }

    /**
     * Everything is cleared first so that setupDefaultContext's only-if-unset checks pass and the
     * bundled defaults take over. trackedAppIds is not cleared, so it keeps its current list
     * unless that list is empty.
     */
    private fun resetCachedConfig() {
        campaignProvider.campaigns = null
        limitsHolder.resetLimits()
        defaultProducts = emptyList()
        contentProvider.content = null
        featuresProvider.setupFeatures(emptyMap())

        setupDefaultContext()
    }

    /**
     * Runs once from initialSetup against the trackedAppIds known at that time. An event is sent
     * and storage updated only when the installed set differs from the stored one. For example,
     * stored {a, b} and installed {a, c} have equal sizes, but containsAll fails, so both steps
     * run.
     */
    @SuppressLint("CheckResult")
    private fun checkAppInstalls() {
        Single.fromCallable {
            trackedAppIds
                .filter { androidApp.isAppInstalled(it) }
                .toSet()
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { installedApps ->
                    val trackedAppInstalls = generalStorage.trackedAppInstalls.orEmpty()

                    if (trackedAppInstalls.size != installedApps.size
                        || !trackedAppInstalls.containsAll(installedApps)
                    ) {
                        analyticsTracker.trackAppInstallEvent(installedApps)
                        generalStorage.trackedAppInstalls = installedApps
                    }
                }
            )
    }

    /**
     * Returns null when the asset named by config.defaultConfig cannot be loaded; otherwise the
     * JSON is parsed into a CampaignsContext.
     */
    private fun loadDefaultContext(): CampaignsContext? {
        return androidApp.assets
            .loadStringFromFile(config.defaultConfig)
            ?.let { JsonFacade.fromJson(it, CampaignsContext::class.java) }
    }

    /**
     * The save runs on the io scheduler. subscribe() has no error callback, so a failure in
     * saveObject goes to RxJavaPlugins' error handler.
     */
    @SuppressLint("CheckResult")
    private fun backupContext(context: CampaignsContext) {
        Single.fromCallable {
            campaignsStorage.saveObject(context)
            Unit
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Each nested campaign whose productId is listed gets its own impression carrying that
     * productId and renamed to the nested campaign. For example, nested products p1, p2, p3 and
     * productIds [p2] produce one impression named after p2's nested campaign. Nothing is sent
     * when there are no nested campaigns or none match.
     */
    private fun trackNestedCampaigns(
        type: EventType,
        baseImpression: CampaignImpression,
        productIds: List<String>
    ) {
        val impressions = baseImpression.campaign.nestedCampaigns
            ?.filter { productIds.contains(it.productId) }
            ?.map {
                campaignsTracker.getLastImpression(
                    baseImpression.campaign,
                    baseImpression.isDefaultCampaign,
                    baseImpression.eventName,
                    it.productId,
                    baseImpression.eventParams,
                    baseImpression.creativeId
                ).copy(campaignName = it.name)
            }

        if (!impressions.isNullOrEmpty()) {
            analyticsTracker.track(type, impressions)
        }
    }

    /**
     * Every tracking path goes through the last campaign request recorded for the type, so events
     * for a type that was never requested are dropped with a log.
     */
    private fun trackCampaign(
        event: EventType, type: CampaignType, productId: String? = null,
        properties: Map<String, Any>? = null, trackChildren: Boolean = true
    ) {
        val impression = campaignsTracker.getLastCampaignRequest(type)
        if (impression == null) {
            Logger.logError("Can't track event: ${event.key}. Associated campaign for type $type was not found.")
            return
        }

        val targetedProduct = impression.nestedCampaign(productId)
        // The event carries the nested campaign's name when the productId selects one, and the
        // parent's name otherwise.
        val eventCampaignName = targetedProduct?.name ?: impression.campaign.name
        trackCampaignEvent(impression, event, eventCampaignName, productId, properties)

        // Children are tracked only when the event type allows it and the caller did not opt out.
        // All nested products are passed, so every nested campaign is tracked.
        if (event.shouldTrackChildCampaigns && trackChildren) {
            val nestedProducts =
                impression.campaign.nestedCampaigns?.map { it.productId }.orEmpty()
            trackNestedCampaigns(event, impression, nestedProducts)
        }
    }

    private fun trackAdsCampaignEvent(event: EventType, type: CampaignType, data: AdsImpressionData) {
        val impression = campaignsTracker.getLastCampaignRequest(type)
        if (impression == null) {
            Logger.logError("Can't track ads event: ${event.key}. Associated campaign for type $type was not found.")
            return
        }

        // Ads events carry no productId, so the impression is built with null for it.
        val baseImpression = campaignsTracker.getLastImpression(
            impression.campaign,
            impression.isDefaultCampaign,
            impression.eventName,
            null,
            impression.eventParams,
            impression.creativeId
        )

        analyticsTracker.trackAdsEvent(event, baseImpression, data)
    }

    private fun trackCampaignEvent(
        impression: CampaignImpression,
        event: EventType,
        campaignName: String,
        productId: String?,
        properties: Map<String, Any>? = null
    ) {
        val baseImpression = campaignsTracker.getLastImpression(
            impression.campaign,
            impression.isDefaultCampaign,
            impression.eventName,
            productId,
            impression.eventParams,
            impression.creativeId
        )

        // The impression is copied with the chosen campaign name before tracking; the impression
        // from the tracker is left unchanged.
        baseImpression.copy(campaignName = campaignName)
            .apply { analyticsTracker.track(event, this, properties) }
    }

    private fun trackNestedAdsCampaignImpression(
        type: CampaignType,
        event: EventType,
        data: AdsImpressionData
    ) {
        val impression = campaignsTracker.getLastCampaignRequest(type)
        if (impression == null) {
            Logger.logError("Can't track nested ads campaign impression event: ${event.key}. Associated campaign for type $type was not found.")
            return
        }

        // The nested campaign is chosen from the product last clicked for this type.
        val productId = campaignsTracker.getClickedProductId(type)
        val nestedCampaign = impression.nestedCampaign(productId)
        val nestedCampaignName = nestedCampaign?.name
        val nestedCampaignType = type.nestedCampaignType

        // Both the nested campaign name and the nested campaign type are required. If either is
        // missing, only an error is logged.
        if (nestedCampaignName != null && nestedCampaignType != null) {
            val baseImpression = campaignsTracker.getLastImpression(
                nestedCampaignType,
                nestedCampaignName,
                impression.isDefaultCampaign,
                impression.eventName,
                productId,
                impression.eventParams,
                impression.creativeId
            )
            analyticsTracker.trackAdsEvent(event, baseImpression, data)
        } else {
            Logger.logError("Can't track nested ads campaign impression:" +
                    " ${impression.campaign.name}. Nested campaign was not found:" +
                    " campaignName=$nestedCampaignName, nestedCampaignType=$nestedCampaignType")
        }
    }

    /**
     * Only REWARDED_VIDEO is remapped, to the last presented reward type; all other types pass
     * through unchanged.
     */
    private fun resolveOriginAdsCampaignType(type: CampaignType): CampaignType {
        return when (type) {
            CampaignType.REWARDED_VIDEO -> campaignsTracker.lastPresentedRewardType
            else -> type
        }
    }

    private fun saveInAppPurchase(productId: String) {
        // Setting the status emits inAppStatusChangeSubject only on the first transition, because
        // later purchases find PURCHASED already stored.
        inAppStatus = InAppStatus.PURCHASED
        campaignsTracker.trackInAppPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        featuresProvider.onProductPurchase()
        campaignUpdateHandler.onProductUsed(productId)
    }

    private fun onDefaultCampaignProvided(type: CampaignType) {
        userConfig.addUsedDefaultCampaignType(type.rawValue)
    }

    /*
     * App lifecycle
     */

    private fun registerReceiver() {
        // Package broadcasts carry a package: data URI, so the filter needs the "package" scheme
        // to match them. The scheme-specific part of that URI is the package name.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context ?: return
                val packageName = intent?.data?.encodedSchemeSpecificPart ?: return

                Logger.log("New package added: $packageName")
                ltoCampaignManager.onNewPackageInstall(packageName)
                campaignUpdateHandler.onNewPackageInstall(packageName)
            }
        }

        // Registered on every foreground and kept so the background callback can unregister it.
        androidApp.registerReceiver(receiver, filter)
        packageAddedReceiver = receiver
    }

    private fun unregisterReceiver() {
        packageAddedReceiver?.let { receiver ->
            try {
                androidApp.unregisterReceiver(receiver)
                packageAddedReceiver = null
            } catch (ex: IllegalArgumentException) {
                packageAddedReceiver = null
                Logger.logError("Error while unregister receiver", ex)
            }
        }
    }

    /**
     * The receiver is registered before the collaborators resume, so installs seen while they
     * start are already delivered.
     */
    internal fun onAppForeground() {
        Logger.log("onAppForeground()")

        registerReceiver()

        campaignsTracker.onForeground()
        ltoCampaignManager.onForeground()
        analyticsTracker.onForeground()
        campaignUpdateHandler.onForeground()
        purchaseTracker.onForeground()
    }

    /**
     * CampaignUpdateHandler gets no background callback, unlike the foreground path.
     */
    internal fun onAppBackground() {
        Logger.log("onAppBackground()")

        unregisterReceiver()

        campaignsTracker.onBackground()
        ltoCampaignManager.onBackground()
        analyticsTracker.onBackground()
        purchaseTracker.onBackground()
    }

    companion object {
        /**
         * Key under which PurchaseInfo is passed in the properties of every purchase event.
         */
        private const val PURCHASE_INFO_KEY = "purchase_info"
    }
}
