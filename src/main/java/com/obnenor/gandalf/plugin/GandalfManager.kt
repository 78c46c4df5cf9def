/*
 * Wraps a single Gandalf client behind a process-wide singleton and exposes it through simple
 * types, mostly JSON strings and integer campaign type codes, to a calling plugin layer. Settings
 * such as environment, statuses, referrer and logging may be set before init. They are kept in
 * backing fields, copied into the client when init creates it, and forwarded directly after that.
 * Init also subscribes to the feature and limited-offer streams and relays their events on the
 * main thread to whichever callbacks are registered at the time of each emission. Campaigns
 * returned by provideCampaignFor are cached by type so the typed getCurrent methods can convert
 * them later.
 */
package com.obnenor.gandalf.plugin

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFContentItem
import com.obnenor.gandalf.plugin.model.GDFLimits
import com.obnenor.gandalf.plugin.model.campaigns.GDFBannerCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFInterstitialCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFNotificationCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFRewardedVideoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import com.obnenor.gandalf.plugin.model.lto.GDFLtoInfo
import com.obnenor.gandalf.plugin.model.getMapType
import com.obnenor.gandalf.plugin.model.getMapToGDFContent
import com.obnenor.gandalf.plugin.model.getMapToGDFLimits
import com.google.gson.Gson
import com.safedk.android.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers

class GandalfManager {

    /**
     * Null until init runs, so each setter below checks it; values given before init are only
     * buffered in the backing fields.
     */
    private var client: Gandalf? = null

    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            field = value

            client?.let {
                // A null value is kept in the field but not forwarded, because return exits the
                // setter; the client keeps whatever status it already had.
                it.subscriptionStatus = value ?: return
            }
        }

    var environment: Environment? = null
        set(value) {
            field = value

            client?.let {
                // Same rule as subscriptionStatus: null is stored here but the client's
                // environment is left unchanged.
                it.environment = value ?: return
            }
        }

    var referrerId: String? = null
        set(value) {
            field = value

            client?.let {
                // Reads the property that was just assigned, so it forwards value itself; unlike
                // the other nullable setters, this passes null through to the client.
                it.referrerId = referrerId
            }
        }

    var authorizationStatus: AuthorizationStatus? = null
        set(value) {
            field = value

            client?.let {
                it.authorizationStatus = value ?: return
            }
        }

    /**
     * Defaults to true and, unlike the nullable settings, is always copied into the client during
     * init.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value

            client?.let {
                it.isLoggingEnabled = value
            }
        }

    private var application: Application? = null

    /**
     * Callbacks are read on each emission, so registering one after init still takes effect; while
     * a callback is null, its events are dropped.
     */
    private var ltoUpdateCallback: OnLtoUpdateCallback? = null
    private var ltoCompleteCallback: OnLtoCompleteCallback? = null
    private var featureUpdateCallback: OnFeaturesUpdateCallback? = null

    /**
     * Accessor for methods that require init: it throws IllegalStateException before init, whereas
     * the product getters read client directly and return empty lists.
     */
    private val gandalfClient: Gandalf
        get() {
            return client ?: throw IllegalStateException("Gandalf client was not initialized.")
        }
    /**
     * Holds the last campaign returned by provideCampaignFor for each type; a newer campaign of
     * the same type replaces the older entry.
     */
    private val currentCampaigns: MutableMap<GDFCampaignType, Campaign> = mutableMapOf()
    val isPortraitOrientation: Boolean
        get() {
            // Returns false when no application has been stored yet, which is the case before
            // init.
            return application?.let {
                getCurrentOrientation(it) == Configuration.ORIENTATION_PORTRAIT
            } ?: false
        }

    fun getInAppProducts(): String {
        // Before init client is null, so orEmpty yields an empty list and the JSON of that list is
        // returned instead of an exception.
        return client?.inappProducts.orEmpty().map {
            GDFInAppProduct.from(it)
        }.getJsonString()
    }

    fun getSubscriptionProducts(): String {
        return client?.subscriptionProducts.orEmpty().getJsonString()
    }

    fun getClientId(): String {
        return gandalfClient.clientId
    }

    fun getLimits(): GDFLimits {
        return gandalfClient.limits.getMapToGDFLimits()
    }

    fun isInitialized(): Boolean {
        return client != null
    }

    fun init(application: Application, appName: String, defaultConfig: String, clientId: String? = null) {
        // Stored before the initialized check, so a repeated call replaces the application used
        // for orientation and promo links while keeping the existing client.
        this.application = application

        if (isInitialized()) {
            Log.d(TAG, "Gandalf sdk already initialized.")
            return
        }

        client = Gandalf(application, appName, defaultConfig, clientId)

        // Copies settings made before init into the new client; null ones are skipped, and the
        // client keeps its own default for them.
        environment?.let { e ->
            client?.let { c ->
                c.environment = e
            }
        }

        subscriptionStatus?.let {
            client?.subscriptionStatus = it
        }

        referrerId?.let {
            client?.referrerId = it
        }

        authorizationStatus?.let {
            client?.authorizationStatus = it
        }

        client?.let {
            it.isLoggingEnabled = this.isLoggingEnabled
        }

        // The subscriptions are made only on the path that creates the client, so repeated init
        // calls do not add duplicate listeners.
        observeFeaturesUpdate()

        observeLtoEvents()

        Log.d(TAG, "Gandalf sdk initialization complete.")
    }

    private fun observeFeaturesUpdate() {
        // Each feature update is moved to the main thread and carries no data, so the callback has
        // to query getAllFeatures to read the new values.
        client!!.features.observeUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                featureUpdateCallback?.onUpdate()
            }
    }

    private fun observeLtoEvents() {
        client!!.observeLimitedOffers()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                ltoUpdateCallback?.run {
                    // Each emission is a list of offers, converted to GDFLtoInfo and serialized
                    // together as one string.
                    onUpdate(it.map { offer -> GDFLtoInfo.from(offer) }.getJsonString())
                }
            }

        client!!.observeCompleteOfferEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                ltoCompleteCallback?.run {
                    // Completion events carry a single offer, which is serialized directly with a
                    // new Gson instance.
                    onComplete(Gson().toJson(GDFLtoInfo.from(it)))
                }
            }
    }

    /**
     * Requires init; setup, update and reset all throw IllegalStateException if the client is
     * missing.
     */
    fun setup() {
        gandalfClient.initialSetup()
    }

    fun update() {
        gandalfClient.update()
    }

    fun reset() {
        gandalfClient.resetState()
    }

    fun setGameMode(mode: String) {
        gandalfClient.gameMode = mode
    }

    fun setGameLevel(level: Int) {
        gandalfClient.gameLevel = level
    }

    fun setGameMaxLevel(level: Int) {
        gandalfClient.gameMaxLevel = level
    }

    fun setOnFeaturesUpdateCallback(callback: OnFeaturesUpdateCallback) {
        this.featureUpdateCallback = callback
    }

    fun getAllFeatures(): String {
        return gandalfClient.features.allFeatures.getJsonString()
    }

    fun getAllDefaultFeatures(): String {
        return gandalfClient.features.allDefaultFeatures.getJsonString()
    }

    fun setLtoUpdateCallback(callback: OnLtoUpdateCallback) {
        this.ltoUpdateCallback = callback
    }

    fun setLtoCompleteCallback(callback: OnLtoCompleteCallback) {
        this.ltoCompleteCallback = callback
    }

    fun getActiveLtoOffers(): String {
        return gandalfClient.limitedOffers.map { GDFLtoInfo.from(it) }.getJsonString()
    }

    fun completeOffer(offerName: String) {
        gandalfClient.completeOffer(offerName)
    }

    /**
     * The integer type code is mapped through GDFCampaignType.from and getMapType to the client's
     * type, and the client's nullable result is returned unchanged.
     */
    fun getLastImpression(campaignType: Int, campaignName: String, event: String): Impression? {
        return gandalfClient.getLastImpression(
            GDFCampaignType.from(campaignType).getMapType(),
            campaignName,
            event
        )
    }

    fun hasProcessedPurchase(product: String): Boolean {
        return gandalfClient.hasProcessedPurchase(product)
    }

    fun provideCampaignFor(event: String, params: String? = null): GDFCampaign? {
        // params is optional JSON; when it is absent, the client receives a null map.
        val map = params?.let {
            Gson().parseMapFromString(it)
        }

        // A returned campaign is cached under its type before conversion, so a later getCurrent
        // call for that type can read it; when the client returns no campaign, the cache keeps its
        // previous entry.
        return gandalfClient.campaign(event, map)?.let {
            currentCampaigns[GDFCampaignType.from(it.type)] = it
            GDFCampaign.from(it)
        }
    }

    fun getCurrentInterstitialCampaign(): GDFInterstitialCampaign? {
        val campaignType = GDFCampaignType.Interstitial

        // The safe cast yields null when nothing is cached for the type or when the cached
        // campaign belongs to another class.
        return (currentCampaigns[campaignType] as? InterstitialCampaign)?.let {
            GDFInterstitialCampaign.from(it)
        }
    }

    fun getCurrentSubscriptionCampaign(campaignType: Int): GDFSubscriptionCampaign? {
        // The type code comes from the caller, so a subscription campaign cached under one type
        // code is not found when a different code is passed.
        return (currentCampaigns[GDFCampaignType.from(campaignType)] as? SubscriptionCampaign)?.let {
            GDFSubscriptionCampaign.from(it)
        }
    }

    fun getCurrentInAppCampaign(campaignType: Int): GDFInAppCampaign? {
        return (currentCampaigns[GDFCampaignType.from(campaignType)] as? InAppCampaign)?.let {
            GDFInAppCampaign.from(it)
        }
    }

    fun getCurrentCrossPromoCampaign(campaignType: Int): GDFPromoCampaign? {
        return (currentCampaigns[GDFCampaignType.from(campaignType)] as? PromoCampaign)?.let {
            GDFPromoCampaign.from(it)
        }
    }

    fun getCurrentExternalCampaign(campaignType: Int): GDFPromoCampaign? {
        // Reads the same kind of entry as getCurrentCrossPromoCampaign, so which campaign the
        // caller gets depends only on the type code passed.
        return (currentCampaigns[GDFCampaignType.from(campaignType)] as? PromoCampaign)?.let {
            GDFPromoCampaign.from(it)
        }
    }

    fun getCurrentBannerCampaign(): GDFBannerCampaign? {
        val campaignType = GDFCampaignType.Banner

        return (currentCampaigns[campaignType] as? BannerCampaign)?.let {
            GDFBannerCampaign.from(it)
        }
    }

    fun getCurrentRewardedCampaign(campaignType: Int): GDFRewardedVideoCampaign? {
        return (currentCampaigns[GDFCampaignType.from(campaignType)] as? RewardedVideoCampaign)?.let {
            GDFRewardedVideoCampaign.from(it)
        }
    }

    fun getCurrentNotificationCampaign(): GDFNotificationCampaign? {
        val campaignType = GDFCampaignType.Notification

        return (currentCampaigns[campaignType] as? NotificationCampaign)?.let {
            GDFNotificationCampaign.from(it)
        }
    }

    fun getContentList(group: String, key: String, tagsString: String? = null): String {
        // Missing tags become an empty list, so the client always receives a non-null list.
        val tags = tagsString?.let {
            Gson().parseStringArray(it)
        } ?: listOf()

        return gandalfClient.getContentList(group, key, tags).getJsonString()
    }

    fun getEarliestContent(group: String, key: String): GDFContentItem? {
        return gandalfClient.getEarliestContent(group, key)?.getMapToGDFContent()
    }

    fun getLatestContent(group: String, key: String): GDFContentItem? {
        return gandalfClient.getLatestContent(group, key)?.getMapToGDFContent()
    }

    fun trackCustomEvent(event: String, params: String) {
        // params is required here, and its parsed map is passed to the client as is.
        gandalfClient.trackCustomEvent(event, Gson().parseMapFromString(params))
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        gandalfClient.trackSubscriptionActivation(isTrial, productId, price, currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        gandalfClient.trackInApp(productId, price, currency)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String) {
        gandalfClient.trackExternalInApp(productId, price, currency)
    }

    fun trackImpression(campaignType: Int) {
        // Like the other track methods, the integer type code is converted through
        // GDFCampaignType.from and getMapType before it reaches the client.
        gandalfClient.trackImpression(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackAdsImpression(campaignType: Int, info: String) {
        gandalfClient.trackAdsImpression(
            GDFCampaignType.from(campaignType).getMapType(),
            Gson().parseMapFromString(info) ?: emptyMap()
        )
    }

    fun trackImpressionFail(campaignType: Int, reason: String) {
        gandalfClient.trackImpressionFail(
            GDFCampaignType.from(campaignType).getMapType(),
            reason
        )
    }

    fun trackClick(campaignType: Int) {
        gandalfClient.trackClick(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackProductClick(campaignType: Int, productId: String) {
        gandalfClient.trackProductClick(GDFCampaignType.from(campaignType).getMapType(), productId)
    }

    fun trackAdsClick(campaignType: Int) {
        gandalfClient.trackAdsClick(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackAdsProductClick(campaignType: Int, productId: String) {
        gandalfClient.trackAdsProductClick(GDFCampaignType.from(campaignType).getMapType(), productId)
    }

    fun openCampaignDestination(url: String) {
        // Does nothing before init, since no application has been stored.
        application?.openPromoLink(url)
    }

    private fun Context.openPromoLink(url: String) {
        try {
            with(Intent(Intent.ACTION_VIEW, Uri.parse(url))) {
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK

                startActivityLogged(this@openPromoLink, this)
            }
        } catch (e: ActivityNotFoundException) {
            // A URL that no installed app can handle is only logged, so the caller sees no error.
            Log.e(TAG, "Can't resolve app to open promo link: $url", e)
        }
    }

    companion object {
        private const val TAG = "[Gandalf]"

        /**
         * lazy is synchronized by default, so concurrent first calls still create a single
         * manager.
         */
        private val instance by lazy { GandalfManager() }

        /**
         * Every call returns the same manager, so the client, callbacks and stored campaigns set
         * through one call are seen by the next.
         */
        @JvmStatic
        fun getInstance(): GandalfManager {
            return instance
        }

        // Logs the call through SafeDK before starting the activity.
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent returns after the log line without starting anything.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
