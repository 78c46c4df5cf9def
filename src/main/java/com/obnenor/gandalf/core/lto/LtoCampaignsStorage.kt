/*
 * Persists the list of active LTO offers as one LtoCacheModel through FileStorage's load and save,
 * using a Gson instance set up for the model's polymorphic classes. Campaigns, creatives and promo
 * destinations are abstract types, so three runtime type factories map a JSON discriminator field
 * to a concrete subclass, and a saved list reads back with the same subtypes. saveOffers wraps the
 * list in a new LtoCacheModel before saving, and getActiveOffers unwraps it again.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context

import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.LtoCacheModel
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoRewardedVideoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NoUiCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.PlayableCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.RuntimeTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Local storage for Gandalf campaigns
 */
internal class LtoCampaignsStorage(context: Context) : FileStorage(context, "campaigns", "lto") {

    /**
     * Built once per storage instance; it overrides the base class's Gson so that stored JSON goes
     * through the subtype adapters registered below.
     */
    override val gson: Gson = createGson()

    private fun createGson(): Gson {
        // The subclass is chosen from the "campaignType" field, whose values come from
        // CampaignType raw values, so a campaign with a type not registered here cannot be mapped
        // to a subclass.
        val ltoCampaignFactory = RuntimeTypeAdapterFactory.of(LtoCampaign::class.java, "campaignType")
            .registerSubtype(LtoInAppCampaign::class.java, CampaignType.LTO_INAPP.rawValue)
            .registerSubtype(LtoSubscriptionCampaign::class.java, CampaignType.LTO_SUBSCRIPTION.rawValue)
            .registerSubtype(LtoPromoCampaign::class.java, CampaignType.LTO_CROSS_PROMO.rawValue)
            .registerSubtype(LtoRewardedVideoCampaign::class.java, CampaignType.LTO_REWARDED_VIDEO.rawValue)

        // Creatives and destinations both use a "type" field without clashing, because each
        // factory only applies to its own base class.
        val ltoCreativeFactory = RuntimeTypeAdapterFactory.of(Creative::class.java, "type")
            .registerSubtype(CustomCreative::class.java, "custom")
            .registerSubtype(ImageCreative::class.java, "image")
            .registerSubtype(SystemAlertCreative::class.java, "alert")
            .registerSubtype(PlayableCreative::class.java, "playable")
            .registerSubtype(NotificationAlertCreative::class.java, "notificationAlert")
            .registerSubtype(NoUiCreative::class.java, "noUi")

        val ltoPromoDestinationFactory = RuntimeTypeAdapterFactory.of(PromoDestination::class.java, "type")
            .registerSubtype(PromoApp::class.java, "app")
            .registerSubtype(PromoLink::class.java, "link")

        // All three factories share one builder, so nested values of any of these base types
        // resolve within the same parse.
        return GsonBuilder()
            .registerTypeAdapterFactory(ltoCampaignFactory)
            .registerTypeAdapterFactory(ltoCreativeFactory)
            .registerTypeAdapterFactory(ltoPromoDestinationFactory)
            .create()
    }

    /**
     * When load returns null, or the cached model has a null ltoState, the result is an empty
     * list.
     */
    fun getActiveOffers(): List<LtoInfo> = load(LtoCacheModel::class.java)?.ltoState ?: emptyList()

    fun saveOffers(activeOffers: List<LtoInfo>) {
        save(LtoCacheModel(activeOffers))
    }
}
