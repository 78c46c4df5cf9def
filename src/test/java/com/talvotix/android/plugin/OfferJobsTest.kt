/*
 * Checks what the manager derives from the remote context. It covers limited-time offers (launch,
 * persistence, restore, completion), app features layered over the bundled defaults, content lists
 * filtered by tags, and the product lists and limits. Offers records what the four offer callbacks
 * deliver for one manager. Each test sets the backend context first, then starts a manager through
 * startedManager or through init, setup and a callback.
 */
package com.talvotix.android.plugin

import com.google.gson.JsonParser
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.android.plugin.model.GDFLimits
import com.talvotix.android.plugin.model.campaigns.GDFProductType
import com.talvotix.sdk.model.config.SubscriptionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfferJobsTest {

    private val backend = TestBackend()
    /**
     * A getter, so the application is looked up from RuntimeEnvironment each time it is read.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = backend.close()

    /** A manager as Unity starts it, once the backend's context has been applied. */
    private fun startedManager() = backend.start()

    /**
     * Registering on construction means Offers sees only the events that happen after it is built.
     */
    private class Offers(manager: TalvotixManager) {
        val lists = mutableListOf<String>()
        val added = mutableListOf<String>()
        val completed = mutableListOf<String>()
        val removed = mutableListOf<String>()

        init {
            manager.setLtoUpdateCallback(object : OnLtoUpdateCallback { override fun onUpdate(offersData: String) { lists += offersData } })
            manager.setOfferAddedCallback(object : OnOfferAddedCallback { override fun onAdded(offerData: String) { added += offerData } })
            manager.setLtoCompleteCallback(object : OnLtoCompleteCallback { override fun onComplete(offerData: String) { completed += offerData } })
            manager.setOfferRemovedCallback(object : OnOfferRemovedCallback { override fun onRemoved(offerData: String) { removed += offerData } })
        }
    }

    @Test
    fun limitedTimeOfferIsLaunchedKeptAndCompleted() {
        // SPRING_SALE is triggered by level_end and offered at the shop spot for 60 minutes.
        backend.context = """{"campaigns": [$SPRING_SALE]}"""
        val manager = startedManager()
        val offers = Offers(manager)

        // The trigger event serves no campaign itself, but it launches the offer into the active
        // list.
        assertNull(manager.provideCampaignFor("level_end"))

        val list = JsonParser.parseString(manager.getActiveLtoOffers()).asJsonArray
        val offer = list.single().asJsonObject
        assertEquals("spring_sale", offer.get("name").asString)
        assertEquals("shop", offer.get("spot").asString)
        // A duration of 60 gives a window of 3600 seconds, for example 60 × 60 between
        // startTimeSec and endTimeSec.
        assertEquals(3600, offer.get("endTimeSec").asLong - offer.get("startTimeSec").asLong)
        val badge = offer.getAsJsonObject("badgeCreative")
        assertEquals("-50%", badge.get("tag").asString)
        assertEquals("Spring sale", badge.get("title").asString)
        // For an image badge, the image URL becomes the resource url and the resource type is 0.
        assertEquals("https://img.example/sale.png", badge.getAsJsonObject("resource").get("url").asString)
        assertEquals(0, badge.getAsJsonObject("resource").get("type").asInt)
        assertEquals(5, badge.get("lastMinutesTimer").asInt)
        assertEquals("spring_sale", JsonParser.parseString(offers.added.single()).asJsonObject.get("name").asString)
        // The most recent list callback carries the same JSON as getActiveLtoOffers.
        assertEquals(list, JsonParser.parseString(offers.lists.last()))
        // The offer's spot now serves the offer itself.
        val shop = manager.provideCampaignFor("shop")
        assertEquals("spring_sale", shop?.name)
        // The campaign served at the spot reports type value 10, the LtoInApp code.
        assertEquals(10, shop?.type?.value)

        // Kept in storage: a manager started afterwards restores it.
        val saved = File(app.filesDir, "campaigns/lto")
        // The file is written asynchronously, so the test waits until it mentions the offer.
        assertTrue(waitFor { saved.readText().contains("spring_sale") })
        val next = startedManager()
        val nextOffers = Offers(next)
        assertEquals(list, JsonParser.parseString(next.getActiveLtoOffers()))

        // Completing an unknown offer name leaves the active list as it was.
        next.completeOffer("no_such_offer")
        assertEquals(list, JsonParser.parseString(next.getActiveLtoOffers()))
        // Completing the offer sends the same offer JSON to the completed and removed callbacks,
        // then an empty list update.
        next.completeOffer("spring_sale")
        assertTrue(waitFor { nextOffers.completed.isNotEmpty() })
        assertEquals(offer, JsonParser.parseString(nextOffers.completed.single()))
        assertEquals(offer, JsonParser.parseString(nextOffers.removed.single()))
        assertEquals("[]", nextOffers.lists.last())
        assertEquals("[]", next.getActiveLtoOffers())
        // Completion also rewrites the stored file without the offer.
        assertTrue(waitFor { !saved.readText().contains("spring_sale") })
    }

    @Test
    fun featuresOfTheRemoteConfigWinOverTheBundledOnes() {
        // The remote config turns double_coins on. banner defaults to blue, with a gold option for
        // paid subscribers.
        backend.context = """{"campaigns": [], "app_features": {
            "double_coins": {"default": true, "options": []},
            "banner": {"default": "blue", "options": [{"value": "gold", "trigger": {"subscription_status": "paid"}}]}}}"""
        val manager = TalvotixManager.getInstance()
        manager.init(app, "TestGame", "default_config.json")
        // Before setup no features are loaded, while the defaults already come from the bundled
        // default_config.json.
        assertEquals("{}", manager.getAllFeatures())
        assertEquals(json("""{"double_coins": false}"""), json(manager.getAllDefaultFeatures()))
        val seen = mutableListOf<String>()
        // Each update takes a snapshot of all features, so seen shows every intermediate state.
        manager.setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback { override fun onUpdate() { seen += manager.getAllFeatures() } })
        manager.setup()

        assertTrue(waitFor { seen.lastOrNull()?.let(::json) == json("""{"double_coins": true, "banner": "blue"}""") })
        // Loading remote features leaves the bundled defaults unchanged.
        assertEquals(json("""{"double_coins": false}"""), json(manager.getAllDefaultFeatures()))
        // Becoming a paid subscriber meets the option's trigger, so banner switches to gold.
        manager.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        assertTrue(waitFor { seen.lastOrNull()?.let(::json) == json("""{"double_coins": true, "banner": "gold"}""") })
    }

    @Test
    fun contentListsFilteredByTheTagsOfTheFilterObjects() {
        // Three items share the key event, and the second one has no link. tip has no tags at all.
        backend.context = """{"campaigns": [], "content": {"news": {"items": [
            {"key": "event", "link": "https://news.example/1", "previews": ["p1.png"], "tags": ["spring", "earliest"]},
            {"key": "event", "previews": [], "tags": ["spring", "latest"]},
            {"key": "event", "link": "https://news.example/3", "tags": ["summer"]},
            {"key": "tip", "link": "https://news.example/tip", "tags": []}]}}}"""
        val manager = startedManager()

        val all = json(manager.getContentList("news", "event")).asJsonArray
        // A missing link is absent from the list JSON, which reads as null here, yet the content
        // object below reports it as "".
        assertEquals(listOf("https://news.example/1", null, "https://news.example/3"), all.map { it.asJsonObject.get("link")?.asString })
        assertEquals(json("""["p1.png"]"""), all[0].asJsonObject.get("previews"))
        // Only the second item has both spring and latest, so an item must carry every given tag.
        // The blank tag is skipped, or nothing would match.
        val spring = json(manager.getContentList("news", "event", """[{"tag": "spring"}, {"tag": "latest"}, {"tag": " "}]""")).asJsonArray
        assertEquals(json("""[{"key": "event", "previews": [], "tags": ["spring", "latest"]}]"""), spring)
        // An unparseable filter is ignored, and the full list comes back.
        assertEquals(all, json(manager.getContentList("news", "event", "not json")))
        // An unknown content name gives an empty JSON array instead of null.
        assertEquals("[]", manager.getContentList("sports", "event"))

        // Earliest is the first matching item in config order and latest is the last, so here they
        // differ.
        assertEquals("https://news.example/1", manager.getEarliestContent("news", "event")?.link)
        val latest = manager.getLatestContent("news", "event")!!
        assertEquals("", latest.link)
        // tags is exposed as a compact JSON string, not a list.
        assertEquals("""["spring","latest"]""", latest.tags)
        assertEquals("https://news.example/tip", manager.getLatestContent("news", "tip")?.link) // the only one
        // With no item for the key, the look-up returns null.
        assertNull(manager.getEarliestContent("news", "nothing"))
    }

    @Test
    fun productsAndLimitsOfTheConfig() {
        // The four product kinds are spread over the lists below. The rewarded product shows up in
        // neither list checked here.
        backend.context = """{"campaigns": [],
            "product_ids": [{"product_id": "coins_100", "type": "consumable_product_id", "product_context": {"coins": 100}},
                {"product_id": "no_ads", "type": "non_consumable_product_id", "product_context": {}},
                {"product_id": "vip_month", "type": "subscription_product_id", "product_context": {}},
                {"product_id": "video_coins", "type": "rewarded_product_id", "product_context": {}}],
            "limits": {"global_interval": 30.5, "sessions_interval": 10, "interstitial_interval": 60,
                "rv_interstitial_interval": 20, "interstitials_limits": {"session": 3}, "impression_per_session_limit": 7}}"""
        val manager = TalvotixManager.getInstance()
        manager.init(app, "TestGame", "default_config.json")
        // Before setup both values are empty: "[]" and the empty GDFLimits.
        assertEquals("[]", manager.inAppProducts)
        assertEquals(GDFLimits.getEmpty(), manager.limits)
        var loaded = false
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback { override fun onLoaded() { loaded = true } })
        manager.setup()
        assertTrue(waitFor { loaded })

        val inApps = json(manager.inAppProducts).asJsonArray.map { it.asJsonObject }
        // inAppProducts keeps the consumable and non-consumable products in config order.
        assertEquals(listOf("coins_100", "no_ads"), inApps.map { it.get("productId").asString })
        assertEquals(listOf(GDFProductType.Consumable.value, GDFProductType.NonConsumable.value), inApps.map { it.get("productType").asInt })
        // The product_context number 100 reads back as 100.0.
        assertEquals(100.0, inApps[0].getAsJsonObject("productContext").get("coins").asDouble, 0.0)
        val subscriptions = json(manager.subscriptionProducts).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("vip_month"), subscriptions.map { it.get("productId").asString })
        assertEquals(GDFProductType.Subscription.value, subscriptions[0].get("productType").asInt)
        // Ints from the config, such as sessions_interval 10, come back as doubles. The
        // per-session interstitial limit and the impression limit stay ints.
        assertEquals(GDFLimits(30.5, 10.0, 60.0, 20.0, 3, 7), manager.limits)
    }

    private fun json(s: String) = JsonParser.parseString(s)

    companion object {
        // Used by the offer test. The badge fields map to tag, title, resource url and
        // lastMinutesTimer in the active offer JSON.
        const val SPRING_SALE = """{"name": "spring_sale", "campaign_type": "limited_time_offer",
            "triggers": [{"id": "level_end", "global": {"from_value": 1, "period": 1}}],
            "spots": [{"name": "shop"}], "duration": 60, "tag": {"name": "sale"},
            "badge": {"type": "image", "info": {"tag": "-50%", "title": "Spring sale",
                "image": "https://img.example/sale.png", "last_minutes_timer": 5}},
            "nested_campaigns": [{"name": "spring_pack", "product_id": "pack_1", "type": "consumable_product_id", "product_context": {}}]}"""
    }
}
