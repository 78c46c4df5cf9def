/*
 * Holds one lazily built Gson instance, shared by callers such as FileStorage, and thin wrappers
 * around it. Polymorphic campaign, creative and promo destination models are read by a type label
 * field inside each JSON object and written back with that label. Parsing helpers catch every
 * exception, log the offending text and return null, while toJson lets errors reach the caller.
 */
package com.talvotix.sdk.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.LtoBonusCampaign
import com.talvotix.sdk.model.LtoInAppCampaign
import com.talvotix.sdk.model.LtoMixedCampaign
import com.talvotix.sdk.model.LtoPromoCampaign
import com.talvotix.sdk.model.LtoRewardedVideoCampaign
import com.talvotix.sdk.model.LtoSubscriptionCampaign
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoDestination
import com.talvotix.sdk.model.PromoLink
import com.talvotix.sdk.model.internal.BundleCreative
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.CustomCreative
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.NoUiCreative
import com.talvotix.sdk.model.internal.NotificationAlertCreative
import com.talvotix.sdk.model.internal.PlayableCreative
import com.talvotix.sdk.model.internal.SystemAlertCreative
import java.lang.reflect.Type

internal object JsonFacade {
    /**
     * Built on first access and reused afterwards, so the factory setup below runs once.
     */
    val gson: Gson by lazy {
        createGson()
    }

    fun <T> fromJson(jsonString: String, clazz: Class<T>): T? {
        try {
            return gson.fromJson(jsonString, clazz)
        } catch (e: Exception) {
            Logger.logError("Can't parse json string: $jsonString", e)
        }

        return null
    }

    /**
     * Takes a reflective Type so generic targets such as a parameterized list can be parsed; the
     * result is cast to T unchecked.
     */
    fun <T> fromJson(jsonString: String, type: Type): T? {
        try {
            return gson.fromJson(jsonString, type)
        } catch (e: Exception) {
            Logger.logError("Can't parse json string: $jsonString", e)
        }

        return null
    }

    /**
     * Converts a loose map into a typed model by round-tripping it through a JSON string; a map
     * that does not fit the class logs and returns null.
     */
    fun <T> createFromMap(map: Map<String, Any>, clazz: Class<T>): T? {
        val jsonString = gson.toJson(map)

        return fromJson(jsonString, clazz)
    }

    fun <T> toJson(o: T): String {
        return gson.toJson(o)
    }

    private fun createGson(): Gson {
        // An object whose campaignType value matches no registered label fails to parse rather
        // than falling back to a base type.
        val campaignsFactory = RuntimeTypeAdapterFactory
          .of(ILtoCampaign::class.java, "campaignType")
          .registerSubtype(LtoInAppCampaign::class.java, CampaignType.LTO_INAPP.rawValue)
          .registerSubtype(LtoSubscriptionCampaign::class.java, CampaignType.LTO_SUBSCRIPTION.rawValue)
          .registerSubtype(LtoPromoCampaign::class.java, CampaignType.LTO_CROSS_PROMO.rawValue)
          .registerSubtype(LtoRewardedVideoCampaign::class.java, CampaignType.LTO_REWARDED_VIDEO.rawValue)
          .registerSubtype(LtoBonusCampaign::class.java, CampaignType.LTO_BONUS.rawValue)
          .registerSubtype(LtoMixedCampaign::class.java, CampaignType.LTO_MIXED.rawValue)

        val creativesFactory = RuntimeTypeAdapterFactory
          .of(Creative::class.java, "type")
          .registerSubtype(CustomCreative::class.java, "custom")
          .registerSubtype(ImageCreative::class.java, "image")
          .registerSubtype(SystemAlertCreative::class.java, "alert")
          .registerSubtype(PlayableCreative::class.java, "playable")
          .registerSubtype(NotificationAlertCreative::class.java, "notificationAlert")
          .registerSubtype(BundleCreative::class.java, "bundle")
          .registerSubtype(NoUiCreative::class.java, "noUi")

        val promoDestinationFactory = RuntimeTypeAdapterFactory
          .of(PromoDestination::class.java, "type")
          .registerSubtype(PromoApp::class.java, "app")
          .registerSubtype(PromoLink::class.java, "link")

        // Characters like < and & are written literally instead of as unicode escapes, and untyped
        // numbers such as map values become Long when integral and Double otherwise, so 3 reads as
        // 3L rather than 3.0.
        return GsonBuilder()
          .disableHtmlEscaping()
          .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
          .registerTypeAdapterFactory(campaignsFactory)
          .registerTypeAdapterFactory(creativesFactory)
          .registerTypeAdapterFactory(promoDestinationFactory)
          .create()
    }
}
