/*
 * Acts as the single entry point of a campaign and analytics client. It ties together lazily built
 * storages, a campaign tracker, a campaign provider, a limited-offer manager, an analytics tracker
 * and a network loader. Construction restores statuses and campaign context, first from storage
 * and then from a bundled asset, which fills only the empty parts. initialSetup() then starts
 * loading and session counting, and each loaded context replaces the provider state and is backed
 * up. Public tracking calls resolve the last requested campaign of a type and forward counters and
 * analytics events, while foreground and background callbacks manage a package-install receiver.
 */
package com.obnenor.gandalf

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obnenor.gandalf.analytics.AnalyticsStorage
import com.obnenor.gandalf.analytics.AnalyticsTracker
import com.obnenor.gandalf.analytics.AnalyticsTracker.CampaignEvent
import com.obnenor.gandalf.analytics.shouldTrackChildCampaigns
import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.core.CampaignsLoader
import com.obnenor.gandalf.core.CampaignsProvider
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.ContentProvider
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.features.Features
import com.obnenor.gandalf.features.FeaturesProvider
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignInAppProduct
import com.obnenor.gandalf.model.CampaignProduct
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.DefaultProduct
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.getNestedCampaignType
import com.obnenor.gandalf.model.isAdsCampaign
import com.obnenor.gandalf.model.supportNestedAdsCampaigns
import com.obnenor.gandalf.model.updateWithName
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionStateOwner
import com.obnenor.gandalf.session.onBackground
import com.obnenor.gandalf.session.onForeground
import com.obnenor.gandalf.utils.ClientIdProvider
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getVersionName
import com.obnenor.gandalf.utils.extensions.loadStringFromFile
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class Gandalf(
    private val androidApp: Application,
    private val applicationName: String,
    private val defaultConfig: String,
    private val userId: String? = null
 ) {
    /**
     * Reads config.user.id, and config is assigned in init(), so this works once construction has
     * finished.
     */
    val clientId get() = config.user.id

    fun getLimits(): Limits = campaignProvider.limits

    fun getAuthManager(): AuthorizationManager = authManager

    /**
     * Built fresh on every call from defaultProducts, which a network load can replace, so callers
     * see the latest product list.
     */
    fun getInappProducts(): List<CampaignInAppProduct> = defaultProducts
            .filter { it.type.isInapp }
            .map {
                CampaignInAppProduct(it.productId, it.productContext, it.type)
            }

    val subscriptionProducts: List<CampaignProduct> get() = defaultProducts
            .filter { it.type == ProductType.SUBSCRIPTION }
            .map {
                CampaignProduct(it.productId, it.productContext)
            }

    private val featuresProvider = FeaturesProvider()
    fun getFeatures(): Features = featuresProvider

    /**
     * Being lazy, these work in any declaration order: each is built on first access, so
     * campaignProvider pulls in ltoCampaignManager, campaignsTracker, sessionCounter and
     * generalStorage as needed.
     */
    private val generalStorage by lazy {GeneralStorage(androidApp, getVersionName(androidApp))}
    private val campaignsTracker by lazy { CampaignsTracker(sessionCounter, generalStorage, CounterStorage(androidApp)) }
    private val campaignProvider by lazy { CampaignsProvider(androidApp, campaignsTracker, ltoCampaignManager, generalStorage) }
    private val campaignsStorage by lazy {CampaignsStorage(androidApp)}
    private val ltoCampaignManager by lazy { LtoCampaignManager(androidApp, sessionCounter, campaignsTracker) }
    private val contentProvider = ContentProvider()
    private val sessionCounter by lazy { SessionCounter(generalStorage) }

    /**
     * Assigned only inside init(), so they must not be read before the init block has called it.
     */
    private lateinit var config: GandalfConfig
    private lateinit var authManager: AuthorizationManager
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var campaignsLoader: CampaignsLoader

    /**
     * The getter always reads storage, so the backing field only mirrors the last assignment. A
     * changed value updates the auth config, drops the token and reloads; unlike environment, it
     * reloads even before initialSetup().
     */
    var turnOffGeoIP: Boolean = false
        get() = generalStorage.turnOffGeoIP
        set(value) {
            field = value
            // Compared against the stored value rather than the field, so assigning the value
            // already stored does nothing.
            if (generalStorage.turnOffGeoIP != value) {
                generalStorage.turnOffGeoIP = value
                authManager.config.turnOffGeoIP = value
                authManager.resetToken()
                update()
            }
        }

    /**
     * The getter reads storage, which is why init() builds its first NetworkClient for the
     * persisted environment.
     */
    var environment: Environment = Environment.PROD
        get() = generalStorage.environment
        set(value) {
            field = value
            if (generalStorage.environment != value) {
                // One new client is shared by auth, analytics and the loader, so all three switch
                // environment together; the token is then reset so a token from the old
                // environment is not reused.
                val client = NetworkClient(value)
                authManager.setClient(client)
                analyticsTracker.setClient(client)
                campaignsLoader.setClient(client)
                generalStorage.environment = value
                authManager.resetToken()
                // Skipped before initialSetup(), which does its own first load.
                if (isSetup) {
                    update()
                }
            }
        }

    /**
     * Has no custom getter, so it returns the field. Each assignment persists the string value and
     * pushes the status to the provider, the analytics tracker and the offer manager.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value
            generalStorage.subscriptionState = value.stringValue
            campaignProvider.subscriptionStatus = value
            analyticsTracker.setSubscriptionStatus(value)
            ltoCampaignManager.setSubscriptionStatus(value)
        }

    /**
     * Only this class can change it, through checkInAppStatusIsActual() or saveInAppPurchase();
     * each change is persisted and propagated like subscriptionStatus.
     */
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        private set(value) {
            field = value
            generalStorage.inAppStatus = value.stringValue
            campaignProvider.inAppStatus = value
            analyticsTracker.setInAppStatus(value)
            ltoCampaignManager.setInAppStatus(value)
        }

    /**
     * Upgrades the status to PURCHASED when the tracker holds any purchased in-app product, and
     * never downgrades it.
     */
    private fun checkInAppStatusIsActual() {
        if (campaignsTracker.purchasedInAppProducts.isNotEmpty() &&
            inAppStatus != InAppStatus.PURCHASED) {
            inAppStatus = InAppStatus.PURCHASED
        }
    }

    /**
     * Persisted and forwarded to the provider and the offer manager, but not to the analytics
     * tracker.
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value
            generalStorage.authorizationStatus = value.stringValue
            campaignProvider.authorizationStatus = value
            ltoCampaignManager.setAuthorizationStatus(value)
        }

    /**
     * The initial true is not passed through the setter, so Logger is only told once this is
     * assigned.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            Logger.setEnabled(value)
        }

    /**
     * The getter returns only the field, and nothing here reads it back from storage, so it is
     * null on every new instance until assigned.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            generalStorage.referrerId = value
            campaignProvider.referrerId = value
        }

    /**
     * Maps an event name to the parameter keys allowed with it; checkIsEventValid() uses it. It is
     * declared above the init block so that its empty initializer runs before init() fills it,
     * rather than overwriting it afterwards.
     */
    private var nativeElements: Map<String, List<String>> = emptyMap()
    private var defaultProducts: List<DefaultProduct> = emptyList()
    /**
     * Kept so unregisterReceiver() can find the instance registered on the last foreground.
     */
    private var packageAddedReceiver: BroadcastReceiver? = null

    /**
     * Guards initialSetup() against running twice and holds back environment-triggered reloads
     * until it has run.
     */
    private var isSetup = false

    init {
        SessionStateOwner.init(androidApp)
        // Must run before the status setters below, because they call analyticsTracker, which
        // init() assigns.
        init()
        subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
        inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
        authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)
        // Runs after the stored in-app status is restored, so a stored NEVER_PURCHASED is
        // corrected when the tracker already has purchases.
        checkInAppStatusIsActual()

        // From here on, app lifecycle changes drive the receiver and the trackers' foreground and
        // background hooks.
        SessionStateOwner.onForeground { onAppForeground() }
        SessionStateOwner.onBackground { onAppBackground() }
    }

    internal fun onAppForeground() {
        registerReceiver()
        this.campaignsTracker.onForeground()
        this.ltoCampaignManager.onForeground()
        this.analyticsTracker.onForeground()
    }

    internal fun onAppBackground() {
        unregisterReceiver()
        this.campaignsTracker.onBackground()
        this.ltoCampaignManager.onBackground()
        this.analyticsTracker.onBackground()
    }

    /**
     * Only the first call has an effect. It starts the first campaign load, starts session
     * counting and sets up analytics and offers.
     */
    fun initialSetup() {
        if (isSetup) return

        isSetup = true

        this.update()
        this.sessionCounter.start()
        this.analyticsTracker.setup()
        this.ltoCampaignManager.setup()
    }

    fun update() {
        // Results come back asynchronously through the callback set in init(), not as a return
        // value.
        this.campaignsLoader.load()
    }

    /**
     * Clears the persisted and tracker state only. In-memory fields of this class, such as the
     * statuses and isSetup, keep their values.
     */
    fun resetState() {
        generalStorage.reset()
        campaignsStorage.reset()
        campaignsTracker.reset()
        analyticsTracker.reset()
        ltoCampaignManager.reset()
    }

    /**
     * Prefers the last requested campaign of the same type, with its own default flag, event name
     * and params. Only when none exists does it describe the given campaign as a non-default
     * impression for the given event.
     */
    fun getLastImpression(campaign: Campaign, event: String) : Impression {
        val lastRequestedCampaign = campaignsTracker.getLastRequestedCampaign(campaign.type)
        if (lastRequestedCampaign != null) {
            return this.campaignsTracker.getLastImpression(
                lastRequestedCampaign.campaign,
                lastRequestedCampaign.isDefaultCampaign,
                lastRequestedCampaign.eventName,
                lastRequestedCampaign.eventParams
            )
        }

        return this.campaignsTracker.getLastImpression(campaign, false, event)
    }

    /**
     * Always describes a non-default campaign, because false is passed for the default flag.
     */
    fun getLastImpression(type: CampaignType, name: String, event: String, parameters: Map<String, String>? = null): Impression {
        return this.campaignsTracker.getLastImpression(type, name, false, event, parameters)
    }

    fun getLimitedOffers(): List<LtoInfo> {
        return this.ltoCampaignManager.activeOffers
    }

    fun completeOffer(campaignName: String) {
        this.ltoCampaignManager.completeLtoCampaign(campaignName)
    }

    /**
     * Both offer streams are switched to the main thread, so subscribers receive values there.
     */
    fun observeLimitedOffers(): Observable<List<LtoInfo>> {
        return this.ltoCampaignManager.activeOffersSubject.observeOn(AndroidSchedulers.mainThread())
    }

    fun observeCompleteOfferEvents(): Observable<LtoInfo> {
        return this.ltoCampaignManager.completeOfferSubject.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Checks the tracker's full purchased-products list for an exact product id match.
     */
    fun hasProcessedPurchase(product: String): Boolean {
        return this.campaignsTracker.getAllPurchasedProducts().contains(product)
    }

    fun getContentList(groupKey: String, contentKey: String, tags: List<String> = emptyList()) =
            this.contentProvider.getContentList(groupKey, contentKey, tags)

    fun getEarliestContent(groupKey: String, contentKey: String) =
            this.contentProvider.getEarliestContent(groupKey, contentKey)

    fun getLatestContent(groupKey: String, contentKey: String) =
            this.contentProvider.getLatestContent(groupKey, contentKey)

    /**
     * These three calls only update the level state held by the analytics tracker.
     */
    fun setGameMode(mode: String) {
        this.analyticsTracker.levelState.setMode(mode)
    }

    fun setGameMaxLevel(maxLevel: Int) {
        this.analyticsTracker.levelState.setMaxLevel(maxLevel)
    }

    fun setGameLevel(level: Int) {
        this.analyticsTracker.levelState.setLevel(level)
    }

    /**
     * Asks the provider for an impression matching the event. A null result triggers a
     * native-element check of the event and its parameter keys. A default campaign records its
     * type on the user before the campaign is returned.
     */
    fun campaign(event: String, params: Map<String, Any>? = null) : Campaign? {
        val impression = this.campaignProvider.provideCampaign(event, params)
        if (impression == null) {
            this.checkIsEventValid(event, params?.keys)
        }

        if (impression?.isDefaultCampaign == true) {
            onDefaultCampaignProvided(impression.campaign.type)
        }

        return impression?.campaign
    }

    fun trackCustomEvent(event: String, params: Map<String, Any>? = null) {
        this.analyticsTracker.trackCustomSessionEvent(event, params)
    }

    /**
     * Counts the impression first and then sends the analytics event; the event is skipped when no
     * campaign of that type was requested.
     */
    fun trackImpression(type: CampaignType) {
        this.campaignsTracker.trackImpression(type)
        this.trackCampaign(CampaignEvent.IMPRESSION, type)
    }

    /**
     * Rejects non-ads types. REWARDED_VIDEO is replaced by the last presented rewarded type. The
     * event variant depends on whether data contains the ad unit id key, and types that support
     * nesting are tracked against the child campaign for the clicked product.
     */
    fun trackAdsImpression(type: CampaignType, data: Map<String, Any>) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads impression. Invalid campaign type: $type")
            return
        }

        val originAdsCampaignType = resolveOriginAdsCampaignType(type)
        val event = if (data.containsKey(ImpressionDataParam.AD_UNIT_ID.key)) {
            CampaignEvent.APPLOVIN_ADS_IMPRESSION
        } else {
            CampaignEvent.ADS_IMPRESSION
        }

        if (originAdsCampaignType.supportNestedAdsCampaigns) {
            this.campaignsTracker.trackNestedAdsImpression(originAdsCampaignType)
            this.trackNestedCampaignImpression(originAdsCampaignType, event, data)
        } else {
            this.campaignsTracker.trackImpression(originAdsCampaignType)
            this.trackCampaign(event, originAdsCampaignType, data = data)
        }
    }

    /**
     * Sends only the analytics event, with the reason under "reason"; no counter is touched.
     */
    fun trackImpressionFail(type: CampaignType, reason: String) {
        this.trackCampaign(CampaignEvent.IMPRESSION_FAIL,
                type, data = mapOf("reason" to reason))
    }

    fun trackClick(type: CampaignType) {
        this.trackClickEvent(CampaignEvent.CLICK, type)
    }

    fun trackProductClick(type: CampaignType, productId: String) {
        this.trackClickEvent(CampaignEvent.CLICK, type, productId)
    }

    /**
     * Applies the same ads-type check and rewarded-type remapping as trackAdsImpression() before
     * recording the click.
     */
    fun trackAdsClick(type: CampaignType) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originAdsCampaignType = resolveOriginAdsCampaignType(type)
        this.trackClickEvent(CampaignEvent.ADS_CLICK, originAdsCampaignType)
    }

    fun trackAdsProductClick(type: CampaignType, productId: String) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originAdsCampaignType = resolveOriginAdsCampaignType(type)
        this.trackClickEvent(CampaignEvent.ADS_CLICK,
                originAdsCampaignType, productId)
    }

    /**
     * Converts the price with toString(), so 4.99 is sent as "4.99" and 5.0 as "5.0".
     */
    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: Double, currency: String) {
        trackSubscriptionActivation(isTrial, productId, price.toString(), currency)
    }

    /**
     * The purchase is credited to the last presented subscription campaign type. The tracker and
     * the offer manager record the product before the analytics event is sent, even when no
     * campaign is found for that type.
     */
    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        val event = if (isTrial) {
            CampaignEvent.TRIAL_ACTIVATION
        } else {
            CampaignEvent.PAID_SUBSCRIPTION_ACTIVATION
        }

        val type = this.campaignsTracker.lastPresentedSubscriptionCampaignType
        this.campaignsTracker.trackSubscriptionPurchase(productId)
        this.ltoCampaignManager.onProductPurchase(productId)
        this.trackCampaign(event, type, productId,
                mapOf("product_info" to ProductInfo(productId, price, currency))
        )
    }

    fun trackInApp(productId: String, price: Double, currency: String) {
        trackInApp(productId, price.toString(), currency)
    }

    /**
     * Attributes the purchase to the last presented in-app campaign and to the product clicked in
     * it, then records the purchase and flips the status to PURCHASED.
     */
    fun trackInApp(productId: String, price: String, currency: String) {
        val type = this.campaignsTracker.lastPresentedInAppCampaignType
        this.trackCampaign(CampaignEvent.IN_APP, type,
                this.campaignsTracker.getClickedProductId(type),
                mapOf("product_info" to ProductInfo(productId, price, currency))
        )

        saveInAppPurchase(productId)
    }

    /**
     * Skips the campaign lookup and uses the tracker's external in-app impression, but still saves
     * the purchase in the same way.
     */
    fun trackExternalInApp(productId: String, price: String, currency: String) {
        this.analyticsTracker.track(CampaignEvent.IN_APP,
                this.campaignsTracker.getExternalInAppImpression(),
                mapOf("product_info" to ProductInfo(productId, price, currency))
        )

        saveInAppPurchase(productId)
    }

    fun trackRewardGranted(productId: String) {
        ltoCampaignManager.onRewardGranted(productId)
    }

    /**
     * Goes through the inAppStatus setter, so the status is persisted and propagated before the
     * tracker and the offer manager record the product.
     */
    private fun saveInAppPurchase(productId: String) {
        this.inAppStatus = InAppStatus.PURCHASED
        this.campaignsTracker.trackInAppPurchase(productId)
        this.ltoCampaignManager.onProductPurchase(productId)
    }

    /**
     * The product id is recorded with the click and also used as the child campaign id for the
     * analytics event.
     */
    private fun trackClickEvent(event: CampaignEvent, type: CampaignType, productId: String? = null) {
        this.campaignsTracker.trackClick(type, productId)
        this.trackCampaign(event, type, productId)
    }

    /**
     * Returns silently when no campaign of the type was requested. The event carries the matching
     * child's name when childCampaign() finds one, otherwise the parent's name. For events flagged
     * to track children, each child also gets its own event, so a parent with two children sends
     * three events.
     */
    private fun trackCampaign(event: CampaignEvent, campaignType: CampaignType?,
                              childCampaignId: String? = null, data: Map<String, Any>? = null) {
        val campaign = campaignsTracker
                .getLastRequestedCampaign(campaignType) ?: return
        trackCampaignEvent(campaign, event,
                campaign.childCampaign(childCampaignId)?.name ?: campaign.campaign.name, data)
        if (event.shouldTrackChildCampaigns) {
            this.trackChildCampaigns(campaign, event, data)
        }
    }

    /**
     * Sends nothing when the campaign has no child list.
     */
    private fun trackChildCampaigns(impression: CampaignImpression, event: CampaignEvent, data: Map<String, Any>? = null) {
        impression.campaign.childCampaigns?.forEach {
            trackCampaignEvent(impression, event, it.name, data)
        }
    }

    /**
     * Rebuilds the impression from the tracker with the campaign's stored default flag, event name
     * and params, then renames it, so every child event shares the parent's context.
     */
    private fun trackCampaignEvent(impression: CampaignImpression, event: CampaignEvent,
            campaignName: String, data: Map<String, Any>? = null) {
        val fullImpression = this.campaignsTracker.getLastImpression(impression.campaign,
                impression.isDefaultCampaign,
                impression.eventName,
                impression.eventParams).updateWithName(campaignName)
        this.analyticsTracker.track(event, fullImpression, data)
    }

    /**
     * The child is picked by the product id clicked for this type. Without both a child name and a
     * nested type, it logs and returns with no analytics event, although the caller has already
     * counted the nested impression.
     */
    private fun trackNestedCampaignImpression(type: CampaignType, event: CampaignEvent, data: Map<String, Any>? = null) {
        val campaign = this.campaignsTracker
                .getLastRequestedCampaign(type) ?: return

        val campaignName = campaign.childCampaign(
                this.campaignsTracker.getClickedProductId(type))?.name

        val nestedCampaignType = type.getNestedCampaignType()
        if (campaignName == null || nestedCampaignType == null) {
            Logger.logError("Can't track nested campaign impression event. Nested campaign was not found: " +
                    "campaignName=$campaignName, nestedCampaignType=$nestedCampaignType")
            return
        }

        val impression = this.campaignsTracker.getLastImpression(
                nestedCampaignType, campaignName,
                campaign.isDefaultCampaign, campaign.eventName,
                campaign.eventParams)

        this.analyticsTracker.track(event, impression, data)
    }

    /**
     * Only REWARDED_VIDEO is remapped; every other type is returned unchanged.
     */
    private fun resolveOriginAdsCampaignType(type: CampaignType): CampaignType {
        return when (type) {
            CampaignType.REWARDED_VIDEO -> this.campaignsTracker.lastPresentedRewardedCampaignType
            else -> type
        }
    }

    /**
     * Builds the config and auth first, then restores the stored campaign context, then fills the
     * gaps from the bundled default, and finally creates the analytics tracker and the loader on
     * the same client.
     */
    private fun init() {
        val application = com.obnenor.gandalf.model.config.Application(
                androidApp,
                generalStorage,
                applicationName)

        // An explicit userId wins over the stored or generated client id.
        val id = userId ?: ClientIdProvider(generalStorage).getClientId()
        // The user counts as new while the current version equals the first installed one: first
        // "1.2" and current "1.2" gives true, but after updating to "1.3" it gives false.
        val isNewUser = application.firstInstalledVersion == application.version
        val user = User(id, isNewUser, generalStorage)
        val client = NetworkClient(environment)

        config = GandalfConfig(androidApp, application, user, turnOffGeoIP)
        authManager = AuthorizationManager(client, generalStorage, config, sessionCounter)

        val storedContext = this.campaignsStorage.getCampaignsContext()
        if (storedContext != null) {
            // A stored context without limits leaves empty limits, which lets the default context
            // supply them below.
            this.campaignProvider.limits = storedContext.limits ?: Limits.empty()
            this.campaignProvider.setCampaigns(storedContext.campaigns)
            this.ltoCampaignManager.setSpots(storedContext.spots)
            this.nativeElements = storedContext.nativeElements
            this.defaultProducts = storedContext.defaultProducts ?: emptyList()
            this.contentProvider.setContent(storedContext.content)
            this.featuresProvider.setFeatures(storedContext.features)
        }

        // Default campaigns, default offer content and default features are always set, as
        // separate default data. Limits, spots, native elements, products and content come from
        // the default context only when the stored context left them empty.
        val defaultContext = loadDefaultContext()
        if (defaultContext != null) {
            this.campaignProvider.setDefaultCampaigns(defaultContext.campaigns ?: emptyList())
            if (this.campaignProvider.limits.isEmpty()) {
                this.campaignProvider.limits = defaultContext.limits ?: Limits.empty()
            }
            this.ltoCampaignManager.setDefaultContent(defaultContext.defaultContent ?: emptyList())
            if (this.ltoCampaignManager.spots.isEmpty()) {
                this.ltoCampaignManager.setSpots(defaultContext.spots)
            }
            if (this.nativeElements.isEmpty()) {
                this.nativeElements = defaultContext.nativeElements
            }
            if (this.defaultProducts.isEmpty()) {
                this.defaultProducts = defaultContext.defaultProducts ?: emptyList()
            }
            if (this.contentProvider.getContent() == null) {
                this.contentProvider.setContent(defaultContext.content)
            }
            this.featuresProvider.setDefaultFeatures(defaultContext.features)
        }

        val storage = AnalyticsStorage(androidApp)
        analyticsTracker = AnalyticsTracker(client, authManager, storage)
        campaignsLoader = CampaignsLoader(client, authManager, sessionCounter, user)
        // Each loaded context is backed up and then replaces the live state. Limits and native
        // elements are kept when the new ones are empty, while null default products clear the
        // list. For example, a context with empty limits keeps the previous limits.
        campaignsLoader.setOnCampaignsLoaded { context ->
            backupContext(context)

            campaignProvider.setCampaigns(context.campaigns)
            if (context.limits?.isEmpty() == false) {
                campaignProvider.limits = context.limits
            }
            ltoCampaignManager.setSpots(context.spots)
            if (context.nativeElements.isNotEmpty()) {
                nativeElements = context.nativeElements
            }
            defaultProducts = context.defaultProducts ?: emptyList()
            contentProvider.setContent(context.content)
            featuresProvider.setFeatures(context.features)
        }
    }

    /**
     * An event is valid only when it is a key of nativeElements and its parameter keys are null or
     * all listed for it. With {"open": ["screen"]}, "open" with {screen} passes, {screen, tab}
     * fails, and "close" fails even with null params; an empty key set passes.
     */
    private fun checkIsEventValid(event: String, params: Set<String>?) {
        if (nativeElements.containsKey(event)) {
            if (params == null || nativeElements.getValue(event).containsAll(params)) {
                // event is valid
                return
            }
        }

        // invalid event
        analyticsTracker.trackInvalidNativeElement(event, params)
        Logger.logError("Invalid native element found event=${event} params=${params}")
    }

    private fun loadDefaultContext(): CampaignsContext? {
        // Reads the asset named by defaultConfig; when no string is returned, the result is null
        // and no default context is applied.
        val json = loadStringFromFile(androidApp.assets, defaultConfig)
        return json?.let {
            Gson().parseJsonString(it, CampaignsContext::class.java)
        }
    }

    /**
     * Saves on the io scheduler so disk work stays off the caller's thread; the returned
     * subscription is not kept.
     */
    private fun backupContext(data: CampaignsContext) {
        Single.fromCallable {
            campaignsStorage.save(data)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    private fun onDefaultCampaignProvided(type: CampaignType) {
        // Stores the type's raw value on the user, so later requests can report which default
        // campaign types were used.
        this.config.user.addUsedDefaultCampaignType(type.rawValue)
    }

    private fun registerReceiver() {
        // The "package" data scheme is required, because package-added broadcasts carry a package:
        // URI and a filter without a scheme would not match them.
        val intentFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addDataScheme("package")
        val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null) return
                // The scheme-specific part of package:com.example.app is com.example.app, and that
                // name is handed to the offer manager.
                val packageName = intent?.data?.encodedSchemeSpecificPart ?: return

                Logger.log("New package added: $packageName")
                ltoCampaignManager.onNewPackageInstall(packageName)
            }
        }
        this.androidApp.registerReceiver(broadcastReceiver, intentFilter)
        packageAddedReceiver = broadcastReceiver
    }

    private fun unregisterReceiver() {
        packageAddedReceiver?.let {
            try {
                this.androidApp.unregisterReceiver(it)
                packageAddedReceiver = null
            } catch (e: IllegalArgumentException) {
                packageAddedReceiver = null
                Logger.logError("Error while unregister receiver", e)
            }
        }
    }
}
