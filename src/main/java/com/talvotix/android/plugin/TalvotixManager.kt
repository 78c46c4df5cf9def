/*
 * Connects a host game to the Talvotix SDK through calls that take and return plain numbers,
 * strings and JSON text. init must run first. It builds the client and re-applies some stored
 * properties. It also subscribes observers that forward SDK events to whichever callback object
 * each field holds when the event fires. Campaigns returned by provideCampaignFor or pushed
 * through subscribeCampaignUpdates are cached by GDFCampaignType in currentCampaigns, and the
 * getCurrent…Campaign readers convert them to GDF models. Tracking calls decode JSON arguments
 * with Gson, turn integer codes into GDFCampaignType or GDFAdMediation, and pass the results to
 * the client.
 */
package com.talvotix.android.plugin

import android.annotation.SuppressLint
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talvotix.android.plugin.model.GDFAdMediation
import com.talvotix.android.plugin.model.GDFApplovinImpression
import com.talvotix.android.plugin.model.GDFBonusInfo
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.android.plugin.model.GDFContentItem
import com.talvotix.android.plugin.model.GDFIronSourceImpression
import com.talvotix.android.plugin.model.GDFLimits
import com.talvotix.android.plugin.model.campaigns.GDFBannerCampaign
import com.talvotix.android.plugin.model.campaigns.GDFBonusCampaign
import com.talvotix.android.plugin.model.campaigns.GDFCampaign
import com.talvotix.android.plugin.model.campaigns.GDFCampaignProduct
import com.talvotix.android.plugin.model.campaigns.GDFInAppCampaign
import com.talvotix.android.plugin.model.campaigns.GDFInterstitialCampaign
import com.talvotix.android.plugin.model.campaigns.GDFMixedCampaign
import com.talvotix.android.plugin.model.campaigns.GDFNotificationCampaign
import com.talvotix.android.plugin.model.campaigns.GDFPromoCampaign
import com.talvotix.android.plugin.model.campaigns.GDFRewardedVideoCampaign
import com.talvotix.android.plugin.model.campaigns.GDFSubscriptionCampaign
import com.talvotix.android.plugin.model.lto.GDFLtoInfo
import com.talvotix.android.plugin.model.getMapType
import com.talvotix.android.plugin.model.getMapToGDFContent
import com.talvotix.android.plugin.model.getMapToGDFLimits
import com.talvotix.android.plugin.callbacks.OnAuthorizationStatusChangeCallback
import com.talvotix.android.plugin.callbacks.OnInAppStatusChangeCallback
import com.talvotix.android.plugin.callbacks.OnPurchasedProductsChangeCallback
import com.talvotix.android.plugin.callbacks.OnReferrerChangeCallback
import com.talvotix.android.plugin.callbacks.OnSessionChangeCallback
import com.talvotix.android.plugin.callbacks.OnSubscriptionStatusChangeCallback
import com.talvotix.android.plugin.utils.updateCurrentLocale
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.BannerCampaign
import com.talvotix.sdk.model.BonusCampaign
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.ContextSyncTime
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.InterstitialCampaign
import com.talvotix.sdk.model.MixedCampaign
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.RewardedVideoCampaign
import com.talvotix.sdk.model.SubscriptionCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.Environment
import com.talvotix.sdk.session.SessionStateOwner
import com.talvotix.sdk.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Logs and returns null on malformed JSON, so callers send null params instead of failing. Gson
 * decodes JSON numbers in a Map<String, Any> as Double, so {"level":3} arrives as 3.0.
 */
internal fun Gson.parseMapFromString(json: String): Map<String, Any>? {
    return try {
        fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
    } catch (e: Exception) {
        Logger.logError("Can't parse map from json string: $json", e)
        null
    }
}

/**
 * The reified T builds the list type at each call site. A parse failure is logged and yields null.
 */
private inline fun <reified T> parseArray(gson: Gson, s: String): List<T>? {
    return try {
        gson.fromJson<List<T>>(s, object : TypeToken<List<T>>(){}.type)
    } catch (e: Exception) {
        Logger.logError("Can't parse list of objects from json string: $s", e)
        null
    }
}

/**
 * A null map becomes "{}", so callers always get JSON object text.
 */
internal fun getJsonString(map: Map<String, Any?>?): String =
    if (map == null) "{}" else Gson().toJson(map)

/**
 * Returns null after logging when the text does not match classOfT, which trackAdsImpression
 * treats as "nothing to track".
 */
internal fun <T> Gson.parseJsonString(jsonString: String, classOfT: Class<T>): T? {
    return try {
        fromJson(jsonString, classOfT)
    } catch (e: Exception) {
        Logger.logError("Can't parse json string: $jsonString", e)
        null
    }
}

/**
 * Serializes with a fresh Gson, so an empty list gives "[]".
 */
internal fun List<Any>.getJsonString(): String = Gson().toJson(this)

/**
 * Returns one of the Configuration.ORIENTATION_* constants from the application's current
 * resources.
 */
internal fun Application.getCurrentOrientation(): Int {
    return resources.configuration.orientation
}

/**
 * Every client-backed member goes through talvotixClient and throws before init. isInitialized,
 * contextSyncTime, isPortraitOrientation, tweakCurrentLocale and openCampaignDestination are the
 * exceptions: they read nullable fields directly and degrade to null, false or no action.
 */
@Suppress("TooManyFunctions", "unused")
class TalvotixManager {

  /**
   * Stays null until init and is assigned only there.
   */
  private var client: Talvotix? = null

  // Throws until init has created the client.
  private val talvotixClient: Talvotix
    get() {
      return client ?: throw IllegalStateException("Talvotix client was not initialized.")
    }

  private var application: Application? = null
  /**
   * The setter stores the field before reaching talvotixClient, so a value assigned before init is
   * kept even though that assignment throws. Null is stored locally but never forwarded, so the
   * client keeps its previous environment.
   */
  var environment: Environment? = null
    set(value) {
      field = value
      val talvotix = talvotixClient
      value?.let { talvotix.environment = it }
    }

  /**
   * Same pattern as environment: non-null values reach the client, and null only clears the local
   * field.
   */
  var subscriptionStatus: SubscriptionState? = null
    set(value) {
      field = value
      val talvotix = talvotixClient
      value?.let { talvotix.subscriptionStatus = it }
    }

  /**
   * Defaults to true, and init copies it into the new client. Unlike the nullable properties,
   * every value is forwarded as-is.
   */
  var isLoggingEnabled: Boolean = true
    set(value) {
      field = value
      talvotixClient.isLoggingEnabled = value
    }

  /**
   * Forwarded even when null. init does not re-apply this value or adjustId, isGdprGranted and
   * firebaseAppInstanceId, so these reach the client only when set after init.
   */
  var referrerId: String? = null
    set(value) {
      field = value
      talvotixClient.referrerId = value
    }

  var adjustId: String? = null
    set(value) {
      field = value
      talvotixClient.adjustId = value
    }

  var isGdprGranted: Boolean = false
    set(value) {
      field = value
      talvotixClient.isGdprGranted = value
    }

  var firebaseAppInstanceId: String? = null
    set(value) {
      field = value
      talvotixClient.firebaseAppInstanceId = value
    }

  /**
   * Non-null values reach the client; null only clears the field. init re-applies the stored
   * value.
   */
  var authorizationStatus: AuthorizationStatus? = null
    set(value) {
      field = value
      val talvotix = talvotixClient
      value?.let { talvotix.authorizationStatus = it }
    }

  /**
   * Each callback field holds at most one listener, and a setter replaces the previous one.
   * Observers read the field when an event fires, so a callback set after init still gets later
   * events, and events that arrive while a field is null are dropped.
   */
  private var configLoadedCallback: OnConfigLoadedCallback? = null

  private var ltoUpdateCallback: OnLtoUpdateCallback? = null
  private var ltoCompleteCallback: OnLtoCompleteCallback? = null

  private var offerAddedCallback: OnOfferAddedCallback? = null
  private var offerUpdatedCallback: OnOfferUpdatedCallback? = null
  private var offerRemovedCallback: OnOfferRemovedCallback? = null

  private var featureUpdateCallback: OnFeaturesUpdateCallback? = null
  private var sessionChangeCallback: OnSessionChangeCallback? = null

  private var subscriptionStatusCallback: OnSubscriptionStatusChangeCallback? = null
  private var inAppStatusCallback: OnInAppStatusChangeCallback? = null
  private var authorizationStatusCallback: OnAuthorizationStatusChangeCallback? = null
  private var referrerCallback: OnReferrerChangeCallback? = null
  private var purchasedProductsCallback: OnPurchasedProductsChangeCallback? = null
  private var foregroundStateCallback: OnForegroundStateChangeCallback? = null

  /**
   * Holds one live subscription per campaign name. Re-subscribing disposes the old one first.
   */
  private val campaignUpdateDisposables = mutableMapOf<String, Disposable>()
  /**
   * One entry per campaign type, so a newer campaign of the same type overwrites the older. No
   * method here removes entries, not even reset or unsubscribeCampaignUpdates.
   */
  private val currentCampaigns: MutableMap<GDFCampaignType, Campaign> = mutableMapOf()

  /**
   * False before init, since application is set only there.
   */
  val isPortraitOrientation: Boolean
    get() = application?.let { it.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT } ?: false

  val inAppStatus: InAppStatus
    get() = talvotixClient.inAppStatus

  /**
   * A JSON array of GDFCampaignProduct built from the client's in-app products, or "[]" when there
   * are none.
   */
  val inAppProducts: String
    get() {
      val products = talvotixClient.inappProducts.map { product ->
        GDFCampaignProduct.from(product)
      }
      return products.getJsonString()
    }

  val subscriptionProducts: String
    get() {
      val products = talvotixClient.subscriptionProducts.map { product ->
        GDFCampaignProduct.from(product)
      }
      return products.getJsonString()
    }

  val clientId: String
    get() {
      return talvotixClient.clientId
    }

  /**
   * Converted from the client's limits with getMapToGDFLimits on every read.
   */
  val limits: GDFLimits
    get() {
      return talvotixClient.limits.getMapToGDFLimits()
    }

  val isInitialized: Boolean
    get() = client != null

  /**
   * Uses client directly, so it gives null before init instead of throwing.
   */
  val contextSyncTime: ContextSyncTime?
    get() {
      return client?.contextSyncTime
    }

  /**
   * Throws before init, like every talvotixClient access.
   */
  fun getSessionNumber(): Int = talvotixClient.sessionNumber

  /**
   * application is assigned before the already-initialized check. A repeated call therefore
   * replaces the application used for orientation, locale and links, while the existing client
   * keeps its own.
   */
  fun init(application: Application, appName: String, defaultConfig: String, customConfig: String? = null) {
    this.application = application
    if (isInitialized) {
      Logger.log("Talvotix sdk already initialized.")
      return
    }
    // Unity creates the SDK after its activity has started and resumed, which no lifecycle callback
    // registered from now on reports: without this the first session would start only when the
    // player leaves and comes back, and the foreground state would never be known.
    SessionStateOwner.init(application, isActivityResumed = true)
    // Only this call creates the client. Every talvotixClient access before this point throws.
    client = Talvotix(
      application,
      TalvotixConfig(
        appName,
        defaultConfig,
        customConfig
      )
    )
    // These lines push stored environment, subscriptionStatus and authorizationStatus values, plus
    // isLoggingEnabled (true unless changed), into the new client.
    environment?.let { client?.environment = it }
    subscriptionStatus?.let { client?.subscriptionStatus = it }
    authorizationStatus?.let { client?.authorizationStatus = it }
    client?.isLoggingEnabled = isLoggingEnabled

    // Must run after the client exists, since each observer subscribes through talvotixClient. The
    // early return above keeps a repeated init from subscribing twice.
    initObservers()
    Logger.log("Talvotix sdk initialization complete.")
  }

  /**
   * Each observer forwards to its callback field, so the order here only decides subscription
   * order, not which events are delivered.
   */
  private fun initObservers() {
    this.observeConfigLoaded()
    this.observeFeaturesUpdate()
    this.observeLtoEvents()
    this.observeSessionChanges()
    this.observeFiltersChanges()
  }

  @SuppressLint("CheckResult")
  private fun observeFiltersChanges() {
    // observeOn moves each status callback to the Android main thread. The stream's emitted value
    // is ignored and only onChange() is called.
    talvotixClient.observeSubscriptionStatusChanged().observeOn(AndroidSchedulers.mainThread()).subscribe {
      subscriptionStatusCallback?.onChange()
    }

    talvotixClient.observeInAppStatusChanged().observeOn(AndroidSchedulers.mainThread()).subscribe {
      inAppStatusCallback?.onChange()
    }

    talvotixClient.observeAuthorizationStatusChanged().observeOn(AndroidSchedulers.mainThread()).subscribe {
      authorizationStatusCallback?.onChange()
    }

    talvotixClient.observeReferrerChanged().observeOn(AndroidSchedulers.mainThread()).subscribe {
      referrerCallback?.onChange()
    }

    talvotixClient.observePurchasedProductsChanged().observeOn(AndroidSchedulers.mainThread()).subscribe {
      purchasedProductsCallback?.onChange()
    }

    // This stream comes from SessionStateOwner, not the client, and carries the boolean foreground
    // state straight to the callback.
    SessionStateOwner.observeForegroundStateChanges()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { isForeground ->
        foregroundStateCallback?.onChange(isForeground)
      }
  }

  @SuppressLint("CheckResult")
  private fun observeConfigLoaded() {
    Logger.log("Observe Config Loaded.")
    talvotixClient.observeConfigLoaded().observeOn(AndroidSchedulers.mainThread()).subscribe {
      configLoadedCallback?.onLoaded()
    }
  }

  @SuppressLint("CheckResult")
  private fun observeFeaturesUpdate() {
    Logger.log("Observe Features Update.")
    talvotixClient.features.observeUpdate().observeOn(AndroidSchedulers.mainThread()).subscribe {
      featureUpdateCallback?.onUpdate()
    }
  }

  @SuppressLint("CheckResult")
  private fun observeLtoEvents() {
    Logger.log("Observe Lto Events.")
    // The LTO streams have no observeOn, so these callbacks run on whatever thread the SDK emits
    // on. Each update sends the whole list, e.g. an empty list arrives as "[]".
    talvotixClient.observeLimitedOffers().subscribe { ltoOffers ->
      Logger.log("Action: update active lto count=${ltoOffers.size}")
      ltoUpdateCallback?.onUpdate(
        ltoOffers.map { ltoInfo ->
          GDFLtoInfo.from(ltoInfo)
        }.getJsonString()
      )
    }
    // Single offer events are serialized as one JSON object, not an array, unlike the list update
    // above.
    talvotixClient.observeCompleteOfferEvents().subscribe { ltoInfo ->
      Logger.log("Action: completed lto ${ltoInfo.campaignName}")
      ltoCompleteCallback?.onComplete(
        Gson().toJson(
          GDFLtoInfo.from(ltoInfo)
        )
      )
    }
    talvotixClient.observeOfferAdded().subscribe { ltoInfo ->
      Logger.log("Action: LTO offer added: ${ltoInfo.campaignName}")
      offerAddedCallback?.onAdded(
        Gson().toJson(
          GDFLtoInfo.from(ltoInfo)
        )
      )
    }
    talvotixClient.observeOfferUpdated().subscribe { ltoInfo ->
      Logger.log("Action: LTO offer updated: ${ltoInfo.campaignName}")
      offerUpdatedCallback?.onUpdated(
        Gson().toJson(
          GDFLtoInfo.from(ltoInfo)
        )
      )
    }
    talvotixClient.observeOfferRemoved().subscribe { ltoInfo ->
      Logger.log("Action: LTO offer removed: ${ltoInfo.campaignName}")
      offerRemovedCallback?.onRemoved(
        Gson().toJson(
          GDFLtoInfo.from(ltoInfo)
        )
      )
    }
  }

  @SuppressLint("CheckResult")
  private fun observeSessionChanges() {
    Logger.log("Observe Session Changes.")
    // Delivers the new session number on the main thread. getSessionNumber reads the same value on
    // demand.
    talvotixClient.observeSessionNumberChanged().observeOn(AndroidSchedulers.mainThread()).subscribe { sessionNumber ->
      sessionChangeCallback?.onChange(sessionNumber)
    }
  }

  /**
   * Thin pass-throughs to the client. Each throws before init, like every talvotixClient access.
   */
  fun setup() {
    Logger.log("Setup.")
    talvotixClient.initialSetup()
  }

  fun update() {
    Logger.log("Update.")
    talvotixClient.update()
  }

  fun resetAndForceUpdate() {
    Logger.log("resetAndForceUpdate.")
    talvotixClient.resetAndForceUpdate()
  }

  fun reset() {
    Logger.log("Reset.")
    talvotixClient.resetState()
  }

  /**
   * Both numbers go to AnalyticsConfiguration unchecked; resetAnalyticsConfig asks the client to
   * undo this.
   */
  fun tweakAnalyticsConfig(groupSize: Int, syncInterval: Int) {
    Logger.log("Tweak Analytics Config: groupSize=$groupSize; syncInterval=$syncInterval.")
    talvotixClient.tweakAnalyticsConfig(
      AnalyticsConfiguration(
        groupSize,
        syncInterval
      )
    )
  }

  fun resetAnalyticsConfig() {
    Logger.log("Reset Analytics Config.")
    talvotixClient.resetAnalyticsConfig()
  }

  /**
   * Changes the application's locale through updateCurrentLocale and does nothing before init.
   */
  fun tweakCurrentLocale(languageTag: String) {
    Logger.log("Tweak Current Locale: language=$languageTag.")
    application?.updateCurrentLocale(languageTag)
  }

  fun setConfigLoadedCallback(callback: OnConfigLoadedCallback) {
    Logger.log("Set Config Loaded Callback.")
    configLoadedCallback = callback
  }

  /**
   * Any of the three parts may be null and is passed as given.
   */
  fun setMediaSource(network: String?, campaign: String?, adGroup: String?) {
    Logger.log("Set Media Source: network=$network; campaign=$campaign; adGroup=$adGroup.")
    talvotixClient.mediaSource = MediaSource(
      network,
      campaign,
      adGroup
    )
  }

  fun setGameMode(mode: String) {
    Logger.log("Set Game Mode: mode=$mode.")
    talvotixClient.setGameMode(mode)
  }

  fun setGameLevel(level: Int) {
    Logger.log("Set Game Level: level=$level.")
    talvotixClient.setGameLevel(level)
  }

  fun setGameMaxLevel(level: Int) {
    Logger.log("Set Game Max Level: level=$level.")
    talvotixClient.setGameMaxLevel(level)
  }

  fun setUserEmail(email: String) {
    Logger.log("Set User Email: email=$email.")
    talvotixClient.setUserEmail(email)
  }

  fun setOnFeaturesUpdateCallback(callback: OnFeaturesUpdateCallback) {
    Logger.log("Set Features Update Callback.")
    featureUpdateCallback = callback
  }

  /**
   * Returns "{}" when the client's feature map is null.
   */
  fun getAllFeatures(): String {
    return getJsonString(talvotixClient.features.getAllFeatures())
  }

  fun getAllDefaultFeatures(): String {
    return getJsonString(talvotixClient.features.getAllDefaultFeatures())
  }

  fun setLtoUpdateCallback(callback: OnLtoUpdateCallback) {
    Logger.log("Set Lto Update Callback.")
    ltoUpdateCallback = callback
  }

  fun setLtoCompleteCallback(callback: OnLtoCompleteCallback) {
    Logger.log("Set Lto Complete Callback.")
    ltoCompleteCallback = callback
  }

  fun setOfferAddedCallback(callback: OnOfferAddedCallback) {
    Logger.log("Set Offer Added Callback.")
    offerAddedCallback = callback
  }

  fun setOfferUpdatedCallback(callback: OnOfferUpdatedCallback) {
    Logger.log("Set Offer Updated Callback.")
    offerUpdatedCallback = callback
  }

  fun setOfferRemovedCallback(callback: OnOfferRemovedCallback) {
    Logger.log("Set Offer Removed Callback.")
    offerRemovedCallback = callback
  }

  fun setSessionChangeCallback(callback: OnSessionChangeCallback) {
    Logger.log("Set Session Change Callback.")
    sessionChangeCallback = callback
  }

  fun setSubscriptionStatusChangeCallback(callback: OnSubscriptionStatusChangeCallback) {
    Logger.log("Set Subscription Status Change Callback.")
    subscriptionStatusCallback = callback
  }

  fun setInAppStatusChangeCallback(callback: OnInAppStatusChangeCallback) {
    Logger.log("Set InApp Status Change Callback.")
    inAppStatusCallback = callback
  }

  fun setAuthorizationStatusChangeCallback(callback: OnAuthorizationStatusChangeCallback) {
    Logger.log("Set Authorization Status Change Callback.")
    authorizationStatusCallback = callback
  }

  fun setReferrerChangeCallback(callback: OnReferrerChangeCallback) {
    Logger.log("Set Referrer Change Callback.")
    referrerCallback = callback
  }

  fun setPurchasedProductsChangeCallback(callback: OnPurchasedProductsChangeCallback) {
    Logger.log("Set Purchased Products Change Callback.")
    purchasedProductsCallback = callback
  }

  fun setForegroundStateChangeCallback(callback: OnForegroundStateChangeCallback) {
    Logger.log("Set Foreground State Change Callback.")
    foregroundStateCallback = callback
  }

  /**
   * A snapshot in the same JSON array shape that ltoUpdateCallback receives.
   */
  fun getActiveLtoOffers(): String {
    val offers = talvotixClient.getLimitedOffers().map { ltoInfo ->
      GDFLtoInfo.from(ltoInfo)
    }

    return offers.getJsonString()
  }

  fun completeOffer(offerName: String) {
    Logger.log("Complete Offer: offerName=$offerName.")
    talvotixClient.completeOffer(offerName)
  }

  /**
   * Unmatched numbers fall back: 1 gives GDFCampaignType.Unknown, which getMapType turns into
   * CampaignType.UNSUPPORTED. The last two arguments are always passed as null.
   */
  fun getLastImpression(
    campaignType: Int,
    campaignName: String,
    event: String
  ): Impression {
    return talvotixClient.getLastImpression(
      GDFCampaignType.from(campaignType).getMapType(),
      campaignName,
      event,
      null,
      null
    )
  }

  /**
   * The callback receives only the type number and campaign name. The campaign itself is cached in
   * currentCampaigns for the host to read with a getCurrent…Campaign call. For example, a
   * RewardedVideo campaign "spring" is stored under RewardedVideo and reported as onUpdate(7,
   * "spring").
   */
  fun subscribeCampaignUpdates(campaignName: String, callback: OnCampaignUpdateCallback) {
    Logger.log("Subscribe Campaign Updates: campaignName=$campaignName.")
    this.campaignUpdateDisposables[campaignName]?.dispose()
    campaignUpdateDisposables[campaignName] = talvotixClient.subscribeCampaignUpdates(campaignName)
      .subscribe { campaign ->
        val campaignType = GDFCampaignType.from(campaign.type)
        currentCampaigns[campaignType] = campaign
        callback.onUpdate(campaignType.value, campaignName)
      }
  }

  /**
   * Disposes the local subscription and tells the client. The disposed entry stays in the map and
   * the cached campaign stays in currentCampaigns.
   */
  fun unsubscribeCampaignUpdates(campaignName: String) {
    Logger.log("Unsubscribe Campaign Updates: campaignName=$campaignName.")
    campaignUpdateDisposables[campaignName]?.dispose()
    talvotixClient.unsubscribeCampaignUpdates(campaignName)
  }

  fun hasProcessedPurchase(product: String): Boolean {
    return talvotixClient.hasProcessedPurchase(product)
  }

  /**
   * params is null when paramsString is null or malformed. The campaign is cached by type before
   * conversion, so a later getCurrent…Campaign returns the same campaign.
   */
  fun provideCampaignFor(
    event: String,
    paramsString: String? = null,
    silently: Boolean = false
  ): GDFCampaign? {
    Logger.log("Provide Campaign For: event=$event; params=$paramsString; silent=$silently")
    val params = paramsString?.let { Gson().parseMapFromString(it) }
    return talvotixClient.campaign(event, params, silently)?.also { campaign ->
      val campaignType = GDFCampaignType.from(campaign.type)
      currentCampaigns[campaignType] = campaign
    }?.let {
      GDFCampaign.from(it)
    }
  }

  /**
   * Only asks the client; nothing is cached, unlike provideCampaignFor.
   */
  fun isCampaignAvailable(
    campaignName: String,
    event: String,
    paramsString: String? = null
  ): Boolean {
    Logger.log("Is Campaign Available: campaign=$campaignName; event=$event; params=$paramsString")
    val params = paramsString?.let { Gson().parseMapFromString(it) }
    return talvotixClient.isCampaignAvailableFor(campaignName, event, params)
  }

  /**
   * The slot is fixed to Interstitial. The safe cast gives null when the slot is empty or holds a
   * different campaign class.
   */
  fun getCurrentInterstitialCampaign(): GDFInterstitialCampaign? {
    val interstitialCampaign = currentCampaigns[GDFCampaignType.Interstitial] as? InterstitialCampaign
    return interstitialCampaign?.let { GDFInterstitialCampaign.from(it) }
  }

  /**
   * The caller picks the slot by number, e.g. 0 reads Subscription and 11 reads LtoSubscription.
   * The cast returns null unless that entry is a SubscriptionCampaign.
   */
  fun getCurrentSubscriptionCampaign(campaignType: Int): GDFSubscriptionCampaign? {
    val subscriptionCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? SubscriptionCampaign
    return subscriptionCampaign?.let { GDFSubscriptionCampaign.from(it) }
  }

  fun getCurrentInAppCampaign(campaignType: Int): GDFInAppCampaign? {
    val inAppCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? InAppCampaign
    return inAppCampaign?.let { GDFInAppCampaign.from(it) }
  }

  fun getCurrentCrossPromoCampaign(campaignType: Int): GDFPromoCampaign? {
    val promoCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? PromoCampaign
    return promoCampaign?.let { GDFPromoCampaign.from(it) }
  }

  /**
   * Same body as getCurrentCrossPromoCampaign. Both read a PromoCampaign from whichever slot the
   * number names, e.g. 4 for External or 5 for CrossPromo.
   */
  fun getCurrentExternalCampaign(campaignType: Int): GDFPromoCampaign? {
    val promoCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? PromoCampaign
    return promoCampaign?.let { GDFPromoCampaign.from(it) }
  }

  fun getCurrentBannerCampaign(): GDFBannerCampaign? {
    val bannerCampaign = currentCampaigns[GDFCampaignType.Banner] as? BannerCampaign
    return bannerCampaign?.let { GDFBannerCampaign.from(it) }
  }

  fun getCurrentRewardedCampaign(campaignType: Int): GDFRewardedVideoCampaign? {
    val rewardedCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? RewardedVideoCampaign
    return rewardedCampaign?.let { GDFRewardedVideoCampaign.from(it) }
  }

  fun getCurrentNotificationCampaign(): GDFNotificationCampaign? {
    val notificationCampaign = currentCampaigns[GDFCampaignType.Notification] as? NotificationCampaign
    return notificationCampaign?.let { GDFNotificationCampaign.from(it) }
  }

  fun getCurrentBonusCampaign(campaignType: Int): GDFBonusCampaign? {
    val bonusCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? BonusCampaign
    return bonusCampaign?.let { GDFBonusCampaign.from(it) }
  }

  fun getCurrentMixedCampaign(campaignType: Int): GDFMixedCampaign? {
    val mixedCampaign = currentCampaigns[GDFCampaignType.from(campaignType)] as? MixedCampaign
    return mixedCampaign?.let { GDFMixedCampaign.from(it) }
  }

  /**
   * Only the values of each filter object are kept, in order, and keys are dropped.
   * [{"a":"x"},{"b":"y","c":"z"}] becomes ["x","y","z"]. Null or malformed filtersJson gives an
   * empty filter list.
   */
  fun getContentList(
    group: String,
    key: String,
    filtersJson: String? = null
  ): String {
    val filters: List<Map<String, String>> = if (filtersJson != null) {
      try {
        Gson().fromJson<List<Map<String, String>>>(
          filtersJson,
          object : TypeToken<List<Map<String, String>>>() {}.type
        )
      } catch (e: Exception) {
        Logger.logError("Can't parse list of objects from json string: $filtersJson", e)
        null
      } ?: emptyList()
    } else {
      emptyList()
    }
    return talvotixClient.getContentList(group, key, filters.flatMap { it.values }).getJsonString()
  }

  fun getEarliestContent(
    group: String,
    key: String
  ): GDFContentItem? {
    // Null when the client has no content for that group and key.
    return talvotixClient.getEarliestContent(group, key)?.getMapToGDFContent()
  }

  fun getLatestContent(
    group: String,
    key: String
  ): GDFContentItem? {
    return talvotixClient.getLatestContent(group, key)?.getMapToGDFContent()
  }

  /**
   * Malformed params are logged and sent as null, and the event is still tracked.
   */
  fun trackCustomEvent(event: String, params: String) {
    Logger.log("Track Custom Event: event=$event; params=$params.")
    talvotixClient.trackCustomEvent(event, Gson().parseMapFromString(params))
  }

  /**
   * Price and currency stay strings and pass through unchanged, as in the other purchase trackers
   * below.
   */
  fun trackSubscriptionActivation(
    isTrial: Boolean,
    productId: String,
    price: String,
    currency: String,
    transactionId: String? = null,
    purchaseToken: String? = null
  ) {
    Logger.log("Track Subscription Activation: isTrial=$isTrial; productId=$productId; price=$price; currency=$currency; transactionId=$transactionId; purchaseToken=$purchaseToken.")
    talvotixClient.trackSubscriptionActivation(
      isTrial,
      productId,
      price,
      currency,
      transactionId,
      purchaseToken
    )
  }

  fun trackExternalSubscriptionActivation(
    isTrial: Boolean,
    productId: String,
    price: String,
    currency: String,
    transactionId: String? = null,
    purchaseToken: String? = null
  ) {
    Logger.log("Track External Subscription Activation: isTrial=$isTrial; productId=$productId; price=$price; currency=$currency; transactionId=$transactionId; purchaseToken=$purchaseToken.")
    talvotixClient.trackExternalSubscriptionActivation(
      isTrial,
      productId,
      price,
      currency,
      transactionId,
      purchaseToken
    )
  }

  fun trackInApp(
    productId: String,
    price: String,
    currency: String,
    transactionId: String? = null,
    purchaseToken: String? = null
  ) {
    Logger.log("Track InApp: productId=$productId; price=$price; currency=$currency; transactionId=$transactionId; purchaseToken=$purchaseToken.")
    talvotixClient.trackInApp(
      productId,
      price,
      currency,
      transactionId,
      purchaseToken
    )
  }

  fun trackExternalInApp(
    productId: String,
    price: String,
    currency: String,
    transactionId: String? = null,
    purchaseToken: String? = null
  ) {
    Logger.log("Track External InApp: productId=$productId; price=$price; currency=$currency; transactionId=$transactionId; purchaseToken=$purchaseToken.")
    talvotixClient.trackExternalInApp(
      productId,
      price,
      currency,
      transactionId,
      purchaseToken
    )
  }

  fun trackRewardGranted(productId: String) {
    Logger.log("Track Reward Granted: productId=$productId.")
    talvotixClient.trackRewardGranted(productId)
  }

  fun trackFreeBonusGranted(productId: String) {
    Logger.log("Track Free Bonus Granted: productId=$productId.")
    talvotixClient.trackFreeBonusGranted(productId)
  }

  fun trackOrdinaryProductUsed(productId: String) {
    Logger.log("Track Ordinary Product Used: productId=$productId.")
    talvotixClient.trackOrdinaryProductUsed(productId)
  }

  /**
   * Each tracker from here on maps the int through GDFCampaignType.from, so unmatched numbers are
   * tracked as CampaignType.UNSUPPORTED.
   */
  fun trackImpression(campaignType: Int) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Impression: campaignType=$type.")
    talvotixClient.trackImpression(type.getMapType())
  }

  fun trackParentCampaignImpression(campaignType: Int) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Parent Campaign Impression: campaignType=$type.")
    talvotixClient.trackParentCampaignImpression(type.getMapType())
  }

  /**
   * Flattens products the same way as getContentList filters. Malformed text still tracks the
   * impression, with an empty product list.
   */
  fun trackProductsImpression(campaignType: Int, productsString: String) {
    val type = GDFCampaignType.from(campaignType)
    val products: List<Map<String, String>> = try {
      Gson().fromJson<List<Map<String, String>>>(
        productsString,
        object : TypeToken<List<Map<String, String>>>() {}.type
      )
    } catch (e: Exception) {
      Logger.logError("Can't parse list of objects from json string: $productsString", e)
      null
    } ?: emptyList()
    Logger.log("Track Products Impression: campaignType=$type; products=$productsString")
    talvotixClient.trackProductsImpression(type.getMapType(), products.flatMap { it.values })
  }

  /**
   * Mediation 0 is parsed as Applovin and 1 as IronSource. Any other number, or text that fails to
   * parse, leaves impression null, which logs and returns without tracking.
   */
  fun trackAdsImpression(
    campaignType: Int,
    adMediationType: Int,
    impressionString: String
  ) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Ads Impression: campaignType=$type; mediationType=$adMediationType; impression=$impressionString.")

    val impression: AdsImpressionData? = when (GDFAdMediation.from(adMediationType)) {
      GDFAdMediation.Applovin -> Gson().parseJsonString(
        impressionString,
        GDFApplovinImpression::class.java
      )
        ?.mapData()
      GDFAdMediation.IronSource -> Gson().parseJsonString(
        impressionString,
        GDFIronSourceImpression::class.java
      )
        ?.mapData()
      else -> null
    }

    if (impression == null) {
      Logger.logError("Can't track ads impression: $impression")
      return
    }

    talvotixClient.trackAdsImpression(type.getMapType(), impression)
  }

  fun trackImpressionFail(campaignType: Int, reason: String) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Impression Fail: campaignType=$type; reason=$reason.")
    talvotixClient.trackImpressionFail(type.getMapType(), reason)
  }

  fun trackClick(campaignType: Int) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Click: campaignType=$type.")
    talvotixClient.trackClick(type.getMapType())
  }

  fun trackProductClick(campaignType: Int, productId: String) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Product Click: campaignType=$type; productId=$productId.")
    talvotixClient.trackProductClick(type.getMapType(), productId)
  }

  fun trackAdsClick(campaignType: Int) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Ads Click: campaignType=$type.")
    talvotixClient.trackAdsClick(type.getMapType())
  }

  fun trackAdsProductClick(campaignType: Int, productId: String) {
    val type = GDFCampaignType.from(campaignType)
    Logger.log("Track Ads Product Click: campaignType=$type.")
    talvotixClient.trackAdsProductClick(type.getMapType(), productId)
  }

  /**
   * ProductInfo is built only when productId is non-null, so productId null with price "0.99"
   * sends no product info. Malformed bonusesJson is tracked as an empty bonus list.
   */
  fun trackIncomeTransaction(
    source: String,
    bonusesJson: String,
    productId: String? = null,
    price: String? = null,
    currency: String? = null
  ) {
    Logger.log("Track Income Transaction: source=$source; bonuses=$bonusesJson; productId=$productId; price=$price; currency=$currency.")
    val bonuses: List<GDFBonusInfo> = try {
      Gson().fromJson<List<GDFBonusInfo>>(
        bonusesJson,
        object : TypeToken<List<GDFBonusInfo>>() {}.type
      )
    } catch (e: Exception) {
      Logger.logError("Can't parse list of objects from json string: $bonusesJson", e)
      null
    } ?: emptyList()
    talvotixClient.trackIncomeTransaction(
      source,
      bonuses.map { bonus ->
        bonus.mapInfo()
      },
      productId?.let {
        ProductInfo(
          it,
          price,
          currency
        )
      }
    )
  }

  /**
   * Uses the same bonus parsing as trackIncomeTransaction: malformed JSON becomes an empty list,
   * which is still tracked.
   */
  fun trackExpenseTransaction(bonusesJson: String) {
    Logger.log("Track Expense Transaction: bonuses=$bonusesJson.")
    val bonuses: List<GDFBonusInfo> = try {
      Gson().fromJson<List<GDFBonusInfo>>(
        bonusesJson,
        object : TypeToken<List<GDFBonusInfo>>() {}.type
      )
    } catch (e: Exception) {
      Logger.logError("Can't parse list of objects from json string: $bonusesJson", e)
      null
    } ?: emptyList()
    talvotixClient.trackExpenseTransaction(bonuses.map { bonus -> bonus.mapInfo() })
  }

  /**
   * Does nothing before init, since application is null until then.
   */
  fun openCampaignDestination(url: String) {
    Logger.log("Open Campaign Destination: url=$url.")
    application?.openPromoLink(url)
  }

  /**
   * Called on the Application context, which has no activity task, so Android requires
   * FLAG_ACTIVITY_NEW_TASK here. Only ActivityNotFoundException is caught.
   */
  private fun Context.openPromoLink(url: String) {
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent)
    } catch (ex: ActivityNotFoundException) {
      Logger.logError("Can't resolve app to open promo link: $url", ex)
    }
  }

  companion object {

    /**
     * Returns a new manager on every call. Client, callbacks and cached campaigns belong to that
     * instance, so the host must keep using the one it initialized.
     */
    @JvmStatic
    fun getInstance(): TalvotixManager {
      return TalvotixManager()
    }
  }
}
