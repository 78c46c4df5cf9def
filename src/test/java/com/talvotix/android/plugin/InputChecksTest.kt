/*
 * Checks how the manager handles bad input. Calls made before init throw, except for the no-ops.
 * Malformed JSON arguments are logged and the call goes on without them. GDFCampaignType codes map
 * to and from SDK CampaignType. Each SDK Campaign kind converts to its GDF campaign class. The
 * helper logged counts exact log messages, stored flattens the objects the backend received for
 * one model, and campaign builds an SDK Campaign from a JSON fragment.
 */
package com.talvotix.android.plugin

import com.google.gson.JsonObject
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.android.plugin.model.campaigns.GDFBannerCampaign
import com.talvotix.android.plugin.model.campaigns.GDFBannerPosition
import com.talvotix.android.plugin.model.campaigns.GDFBonusCampaign
import com.talvotix.android.plugin.model.campaigns.GDFCampaign
import com.talvotix.android.plugin.model.campaigns.GDFDestinationType
import com.talvotix.android.plugin.model.campaigns.GDFInAppCampaign
import com.talvotix.android.plugin.model.campaigns.GDFInterstitialCampaign
import com.talvotix.android.plugin.model.campaigns.GDFMixedCampaign
import com.talvotix.android.plugin.model.campaigns.GDFNotificationCampaign
import com.talvotix.android.plugin.model.campaigns.GDFPromoCampaign
import com.talvotix.android.plugin.model.campaigns.GDFRewardedVideoCampaign
import com.talvotix.android.plugin.model.campaigns.GDFSplashscreenType
import com.talvotix.android.plugin.model.campaigns.GDFSubscriptionCampaign
import com.talvotix.android.plugin.model.campaigns.ScreenType
import com.talvotix.android.plugin.model.getMapType
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignModel
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InputChecksTest {

    /**
     * Like the backend, the application handle is per test and is used for init, resources and
     * shadows.
     */
    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The first test disables logging globally, so tearDown turns it back on to keep later tests'
     * log counts working.
     */
    @After
    fun tearDown() {
        Logger.isEnabled = true
        backend.close()
    }

    /**
     * Counts log lines under the "[Talvotix]" tag whose message equals the text exactly, so a
     * count of 1 proves a single report.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("[Talvotix]").count { it.msg == message }

    /**
     * Each store call's params hold a model name and an objects array. Calls are filtered by
     * model, then every object is collected into one list.
     */
    private fun stored(model: String) = backend.calls("store").map { it.params }
        .filter { it.get("model").asString == model }.flatMap { it.getAsJsonArray("objects").map { o -> o as JsonObject } }

    /**
     * extra is inserted inside the campaign object after info, so it must begin with a comma.
     * "user-1" is the user id that later shows up as a promo link label.
     */
    private fun campaign(type: String, info: String = "{}", extra: String = "") = Campaign.createFrom(
        JsonFacade.fromJson("""{"name": "c", "campaign_type": "$type", "info": $info $extra}""", CampaignModel::class.java)!!,
        "user-1"
    )

    @Test
    fun callsBeforeInitThrowExceptTheNoOpsAndLoggingIsReplayedAtInit() {
        val manager = TalvotixManager.getInstance()
        // The isLoggingEnabled setter is included, so even that assignment throws before init.
        val calls = listOf<() -> Unit>(
            { manager.setup() }, { manager.reset() }, { manager.getSessionNumber() }, { manager.setGameMode("arena") },
            { manager.provideCampaignFor("game_start") }, { manager.trackImpression(6) }, { manager.isLoggingEnabled = false }
        )
        for (call in calls) {
            // Every listed call fails with the same IllegalStateException message.
            assertEquals("Talvotix client was not initialized.", assertThrows(IllegalStateException::class.java) { call() }.message)
        }
        // Opening a destination and tweaking the locale are no-ops before init: no activity starts
        // and the locale stays the same.
        val locale = app.resources.configuration.locales[0]
        manager.openCampaignDestination("https://example.com/promo")
        manager.tweakCurrentLocale("de")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(locale, app.resources.configuration.locales[0])
        // Before init, the read-only properties return empty or false values instead of throwing.
        assertNull(manager.contextSyncTime)
        assertFalse(manager.isPortraitOrientation || manager.isInitialized)

        // The rejected isLoggingEnabled = false is still applied here at init, so logging ends up
        // disabled.
        manager.init(app, "TestGame", "default_config.json")
        assertFalse(Logger.isEnabled)
    }

    @Test
    fun badJsonStringsAreLoggedAndTheCallsGoOnWithoutThem() {
        // One in-app campaign is shown at shop_open with two products, and the news content has a
        // single welcome item.
        backend.context = """{"campaigns": [{"name": "shop", "campaign_type": "inapp", "placements": ["shop_open"],
            "events": [{"id": "shop_open", "global": {"from_value": 1, "period": 1}}],
            "nested_campaigns": [{"name": "shop_coins", "product_id": "coins", "type": "consumable_product_id", "product_context": {}},
                                 {"name": "shop_gems", "product_id": "gems", "type": "consumable_product_id", "product_context": {}}]}],
            "content": {"news": {"items": [{"key": "welcome", "link": "https://example.com/news/welcome", "previews": [], "tags": ["news"]}]}}}"""
        val manager = TalvotixManager.getInstance()
        manager.init(app, "TestGame", "default_config.json")
        var loaded = false
        // The callback is set before setup, and the test waits for it, so the remote config is in
        // place before any assertion.
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() { loaded = true }
        })
        manager.setup()
        assertTrue(waitFor { loaded })
        manager.tweakAnalyticsConfig(1, 1)
        // The log is cleared after setup, so the counts below see only messages from this test's
        // calls.
        ShadowLog.clear()

        // The unparseable params are logged once and dropped, and the default campaign is still
        // served for game_start.
        assertEquals("welcome_notification", manager.provideCampaignFor("game_start", "{not json")?.name)
        assertEquals(1, logged("Can't parse map from json string: {not json"))
        // The unparseable filter is logged once, and the unfiltered list still contains the
        // welcome link.
        assertTrue(manager.getContentList("news", "welcome", "[oops").contains("https://example.com/news/welcome"))
        assertEquals(1, logged("Can't parse list of objects from json string: [oops"))

        // Providing the shop campaign makes it the current in-app campaign, so product impressions
        // can resolve against its products.
        assertTrue(manager.provideCampaignFor("shop_open") is GDFInAppCampaign)
        // The product is passed once as a plain id and once as a JSON list. The check below shows
        // exactly one Impression for shop_gems is stored.
        manager.trackProductsImpression(9, "gems")
        manager.trackProductsImpression(9, """[{"id": "gems"}]""")

        // A non-JSON bonus info and a truncated JSON array are both rejected with the "can't be
        // empty" message, and neither is stored.
        manager.trackIncomeTransaction("shop", "nope")
        manager.trackExpenseTransaction("[{\"BonusName\"")
        assertEquals(1, logged("Invalid income transaction. Bonus info can't be empty."))
        assertEquals(1, logged("Invalid expense transaction. Bonus info can't be empty."))
        // The well-formed expense is the only Transaction stored: spend, with bonus_type coins.
        manager.trackExpenseTransaction("""[{"BonusName": "coins", "Quantity": 5, "FinalBalance": 10}]""")

        // Both ad impressions fail with the same logged message, one because of broken JSON.
        // Neither is stored.
        manager.trackAdsImpression(2, 0, "{broken")
        manager.trackAdsImpression(2, 7, """{"UnitId": "u", "Network": "n", "Revenue": 0.5}""")
        assertEquals(2, logged("Can't track ads impression: null"))

        // An unknown type code reaches the SDK as UNSUPPORTED; getCurrent* casts safely.
        manager.trackImpression(1)
        // Code 1 has no GDF type, so it reaches the SDK as UNSUPPORTED and no campaign is found
        // for it.
        assertEquals(1, logged("Can't track event: Impression. Associated campaign for type UNSUPPORTED was not found."))
        // A code or class mismatch returns null instead of failing a cast. Only code 9 with the
        // in-app look-up finds the shop campaign.
        assertNull(manager.getCurrentInAppCampaign(1))
        assertNull(manager.getCurrentBonusCampaign(9))
        assertNotNull(manager.getCurrentInAppCampaign(9))

        assertTrue(waitFor { stored("Impression").isNotEmpty() && stored("Transaction").isNotEmpty() })
        assertEquals(listOf("shop_gems"), stored("Impression").map { it.get("campaignName").asString })
        val transaction = stored("Transaction").single()
        assertEquals("spend", transaction.get("transaction_type").asString)
        assertEquals("coins", transaction.get("bonus_type").asString)
        assertTrue(stored("ApplovinAdsImpression").isEmpty())
    }

    @Test
    fun campaignTypeCodesMapBothWays() {
        // This table pairs every numeric code with its SDK type. Code 1 is absent on purpose.
        val codes = listOf(
            0 to CampaignType.SUBSCRIPTION, 2 to CampaignType.INTERSTITIAL, 3 to CampaignType.RATE_REVIEW,
            4 to CampaignType.EXTERNAL, 5 to CampaignType.CROSS_PROMO, 6 to CampaignType.NOTIFICATION,
            7 to CampaignType.REWARDED_VIDEO, 8 to CampaignType.BANNER, 9 to CampaignType.INAPP,
            10 to CampaignType.LTO_INAPP, 11 to CampaignType.LTO_SUBSCRIPTION, 12 to CampaignType.LTO_EXTERNAL,
            13 to CampaignType.LTO_CROSS_PROMO, 14 to CampaignType.LTO_REWARDED_VIDEO, 15 to CampaignType.BONUS,
            16 to CampaignType.LTO_BONUS, 17 to CampaignType.MIXED, 18 to CampaignType.LTO_MIXED
        )
        // Each pair is checked both ways, and the GDF value must give back the same code.
        for ((code, type) in codes) {
            val gdf = GDFCampaignType.from(code)
            assertEquals(type, gdf.getMapType())
            assertEquals(gdf, GDFCampaignType.from(type))
            assertEquals(code, gdf.value)
        }
        // The table covers every CampaignType except one. That one is UNSUPPORTED, which is
        // checked separately below.
        assertEquals(CampaignType.values().size - 1, codes.size)
        // Code 1 and the out-of-range codes -1 and 19 all end up as UNSUPPORTED.
        for (code in listOf(1, -1, 19)) assertEquals(CampaignType.UNSUPPORTED, GDFCampaignType.from(code).getMapType())
        assertEquals(GDFCampaignType.Unknown, GDFCampaignType.from(CampaignType.UNSUPPORTED))
    }

    @Test
    fun gdfCampaignFromEachCampaignClass() {
        // A one-product nested list. %s takes the product type, and count 3 shows up in the
        // rewarded products.
        val products = """, "nested_campaigns": [{"name": "n", "product_id": "p1", "type": "%s", "count": 3, "product_context": {}}]"""

        // The splashscreen context's time becomes exactTime, here 2.5.
        val interstitial = GDFCampaign.from(campaign("interstitial", """{"splashscreen": {"type": "popup", "context": {"time": 2.5}}}""")) as GDFInterstitialCampaign
        assertEquals(GDFSplashscreenType.Popup, interstitial.splashscreen.type)
        assertEquals(2.5, interstitial.splashscreen.exactTime, 0.0)

        // With no creative given, the subscription screen falls back to ScreenType.NoUI.
        val subscription = GDFCampaign.from(campaign("subscription", extra = products.format("subscription_product_id"))) as GDFSubscriptionCampaign
        assertEquals(ScreenType.NoUI, subscription.screen.type)
        assertTrue(subscription.products.contains("\"productId\":\"p1\""))
        val rewarded = GDFCampaign.from(campaign("rewarded_video", extra = products.format("rewarded_product_id"))) as GDFRewardedVideoCampaign
        assertTrue(rewarded.products.contains("\"count\":3"))
        // A limited-time offer with a tag and a consumable product becomes a GDFInAppCampaign of
        // type LtoInApp.
        val lto = GDFCampaign.from(campaign("limited_time_offer", extra = """, "tag": {"name": "summer"}""" + products.format("consumable_product_id")))
        assertEquals(GDFCampaignType.LtoInApp, (lto as GDFInAppCampaign).type)

        // For this promoted application, the raw link already has a query. label=user-1 is
        // appended with "&", and the bundle id becomes the package name.
        val app = GDFCampaign.from(campaign("cross_promo", """{"promoted_application": {"bundle_id": "com.example.other",
            "mediation_model": "adjust", "raw_promo_link": "https://app.adjust.com/x?a=1"}}""")) as GDFPromoCampaign
        assertEquals(GDFDestinationType.Application, app.destination.type)
        assertEquals("https://app.adjust.com/x?a=1&label=user-1", app.destination.value)
        assertEquals("com.example.other", app.destination.packageName)
        // A promoted link becomes a Link destination whose value is kept exactly as given.
        val link = GDFCampaign.from(campaign("external", """{"promoted_link": "https://example.com/sale"}""")) as GDFPromoCampaign
        assertEquals(GDFDestinationType.Link to "https://example.com/sale", link.destination.type to link.destination.value)

        val banner = GDFCampaign.from(campaign("banner", """{"banner_position": "bottom"}""")) as GDFBannerCampaign
        assertEquals(GDFBannerPosition.Bottom, banner.position)
        val notification = GDFCampaign.from(campaign("notification", """{"creative": {"type": "system_alert", "info": {"body": "Hi"}}}"""))
        assertEquals(ScreenType.SystemAlert, (notification as GDFNotificationCampaign).screen.type)

        // The bonus and mixed kinds convert their nested products the same way: p1 appears as
        // productId.
        val bonus = GDFCampaign.from(campaign("bonus_inapp", extra = products.format("bonus_product_id"))) as GDFBonusCampaign
        assertTrue(bonus.products.contains("\"productId\":\"p1\""))
        val mixed = GDFCampaign.from(campaign("mixed", extra = products.format("consumable_product_id"))) as GDFMixedCampaign
        assertEquals(GDFCampaignType.Mixed, mixed.type)
        assertTrue(mixed.products.contains("\"productId\":\"p1\""))
        // A kind without its own class keeps its type and name.
        val plain = GDFCampaign.from(campaign("unknown_kind"))
        assertEquals(GDFCampaignType.Unknown to "c", plain.type to plain.name)
    }
}
