/*
 * Exercises the manager's tracking calls against a fake backend whose context holds an in-app, a
 * subscription, a rewarded, a banner and a bonus campaign, most with nested products. Each test
 * provides campaigns for placements, sends tracking calls with a campaign type number, then waits
 * until the backend's store calls hold the expected records. The helper stored flattens every
 * object uploaded for one model in upload order, so assertions do not depend on how records were
 * batched. Several tests call tweakAnalyticsConfig(1, 60) so queued records upload one at a time
 * instead of waiting for a batch of ten.
 */
package com.talvotix.android.plugin

import com.google.gson.JsonObject
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.advance
import com.talvotix.TestBackend.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tracking jobs T-J11..T-J16 and T-J25 through the manager, as Unity calls them. */
@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {

    /**
     * offer_tips, rv_coins and bonus_gift each carry a per-session limit of 1, which the grant
     * test relies on to see those products disappear after one use.
     */
    private val backend = TestBackend().apply {
        context = """{"campaigns": [
          {"name": "shop_offer", "campaign_type": "inapp", "placements": ["shop"], "nested_campaigns": [
            {"name": "offer_gems_100", "product_id": "gems_100", "type": "consumable_product_id", "product_context": {}},
            {"name": "offer_gems_500", "product_id": "gems_500", "type": "consumable_product_id", "product_context": {}},
            {"name": "offer_tips", "product_id": "tips", "type": "info_product_id", "product_context": {}, "session_limit": 1}]},
          {"name": "vip_offer", "campaign_type": "subscription", "placements": ["vip"], "nested_campaigns": [
            {"name": "vip_weekly", "product_id": "vip_week", "type": "subscription_product_id", "product_context": {}}]},
          {"name": "rv_offer", "campaign_type": "rewarded_video", "placements": ["rv"], "nested_campaigns": [
            {"name": "rv_coins", "product_id": "coins_rv", "type": "rewarded_product_id", "product_context": {}, "session_rv_limit": 1}]},
          {"name": "banner_ad", "campaign_type": "banner", "placements": ["banner"], "info": {"banner_position": "bottom"}},
          {"name": "bonus_offer", "campaign_type": "bonus_inapp", "placements": ["bonus"], "nested_campaigns": [
            {"name": "bonus_gift", "product_id": "gift", "type": "bonus_product_id", "product_context": {}, "session_bonus": 1}]}
        ]}"""
    }
    /**
     * The process-wide manager; start initialises it with the context set above.
     */
    private val manager = TalvotixManager.getInstance()

    @After
    fun tearDown() = backend.close()

    /** init + setup as Unity does, then waits for the remote campaigns. */
    private fun start() = backend.start(manager)

    /** Every object the backend's `store` received for the model, in order. */
    private fun stored(model: String): List<JsonObject> = backend.calls("store")
        .filter { it.params.get("model").asString == model }
        .flatMap { call -> call.params.getAsJsonArray("objects").map { it.asJsonObject } }

    /**
     * Gives null both for a missing key and for a JSON null, so expected lists can use null for
     * fields a record lacks.
     */
    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    @Test
    fun campaignDisplayAndInteraction() {
        start()
        // No campaign provided yet for in-app (9): nothing may be queued.
        manager.trackImpression(9)
        manager.trackClick(9)
        manager.trackImpressionFail(9, "NoCampaign")

        assertNotNull(manager.provideCampaignFor("shop"))
        manager.trackImpression(9)
        manager.trackParentCampaignImpression(9)
        // Only gems_500 is listed here, so the last Impression record carries that product id.
        manager.trackProductsImpression(9, """[{"productId": "gems_500"}]""")
        manager.trackImpressionFail(9, "Timeout")
        manager.trackClick(9)
        manager.trackProductClick(9, "gems_100")
        // Impressions wait for a batch of 10; a group size of 1 sends them.
        manager.tweakAnalyticsConfig(1, 60)

        assertTrue(waitFor { stored("Impression").size == 6 && stored("Click").size == 2 && stored("ImpressionFail").size == 1 })
        assertEquals(
            listOf("shop_offer", "offer_gems_100", "offer_gems_500", "offer_tips", "shop_offer", "offer_gems_500"),
            stored("Impression").map { it.str("campaignName") })
        // The fifth record is the second impression of shop_offer, so its impressionNumber is 2.
        val impression = stored("Impression")[4]
        assertEquals("shop", impression.str("eventName"))
        assertEquals(2, impression.get("impressionNumber").asInt)
        assertEquals("gems_500", stored("Impression")[5].str("product_id"))
        assertEquals("Timeout", stored("ImpressionFail").single().str("reason"))
        assertEquals(listOf("shop_offer", "offer_gems_100"), stored("Click").map { it.str("campaignName") })
        // The campaign click has no product id; the product click carries gems_100.
        assertEquals(listOf(null, "gems_100"), stored("Click").map { it.str("product_id") })
        // Every store call uses the same token, without the "JWT " prefix.
        val token = backend.calls("store").map { it.auth }.distinct().single()
        assertTrue(token!!.startsWith("token-"))

        // Read back locally: impression number 2 and event number 1 for the shop placement.
        val last = manager.getLastImpression(9, "shop_offer", "shop")
        assertEquals(2, last.impressionNumber)
        assertEquals("shop", last.eventName)
        assertEquals(1, last.eventNumber)
    }

    @Test
    fun adsRevenueAndClicks() {
        start()
        val applovin = """{"UnitId": "unit-1", "Network": "AppLovin", "ImpressionId": "imp-1", "Revenue": 0.012, "Precision": "exact"}"""
        val ironSource = """{"UnitId": "inst-2", "Network": "ironSource", "ImpressionId": "imp-2", "Revenue": 0.02,
            "Precision": "BID", "AdUnit": "Rewarded Video", "InstanceName": "Bidding", "Ab": "A", "AuctionId": "auc-1",
            "SegmentName": "whales", "LifetimeRevenue": 1.5, "EncryptedCPM": "cpm"}"""
        assertNotNull(manager.provideCampaignFor("shop"))
        assertNotNull(manager.provideCampaignFor("rv"))
        assertNotNull(manager.provideCampaignFor("banner"))
        // These four calls store nothing: an ads impression on an in-app campaign, an ads click on
        // it, mediation 2, and a payload that is not JSON. The final counts of one record per ad
        // model and two AdsClick records show it.
        manager.trackAdsImpression(9, 0, applovin)   // in-app is no ads campaign
        manager.trackAdsClick(9)
        manager.trackAdsImpression(7, 2, applovin)   // no such mediation
        manager.trackAdsImpression(7, 1, "not json")

        manager.trackImpression(7)
        // After this click, the rewarded ad impression below is attributed to the nested product
        // rv_coins and not to rv_offer.
        manager.trackProductClick(7, "coins_rv")
        manager.trackAdsImpression(8, 0, applovin)   // banner: the campaign itself
        manager.trackAdsImpression(7, 1, ironSource) // rewarded: the clicked nested product
        manager.trackAdsClick(7)
        manager.trackAdsProductClick(7, "coins_rv")
        manager.tweakAnalyticsConfig(1, 60)

        assertTrue(waitFor { stored("ApplovinAdsImpression").size == 1 && stored("LevelPlayAdsImpression").size == 1 && stored("AdsClick").size == 2 })
        val al = stored("ApplovinAdsImpression").single()
        // Payload keys are renamed on the stored record, for example UnitId to adUnitId and
        // ImpressionId to impression_id; the banner has no nested product, so product_id is null.
        assertEquals(listOf("banner_ad", null, "unit-1", "AppLovin", "exact", "imp-1"),
            listOf("campaignName", "product_id", "adUnitId", "networkName", "precision", "impression_id").map { al.str(it) })
        // A delta of 0.0 demands the exact double from the payload.
        assertEquals(0.012, al.get("publisherRevenue").asDouble, 0.0)
        val ls = stored("LevelPlayAdsImpression").single()
        assertEquals(listOf("rv_coins", "inst-2", "ironSource", "Rewarded Video", "Bidding", "A", "auc-1", "whales", "cpm", "imp-2", "BID"),
            listOf("campaignName", "instanceId", "adNetwork", "adUnit", "instanceName", "ab", "auctionId", "segmentName",
                "encryptedCPM", "impression_id", "precision").map { ls.str(it) })
        assertEquals(0.02, ls.get("revenue").asDouble, 0.0)
        assertEquals(1.5, ls.get("lifetimeRevenue").asDouble, 0.0)
        // The plain ads click names the campaign with no product, and the product click names the
        // nested product with its id.
        assertEquals(listOf("rv_offer", "rv_coins"), stored("AdsClick").map { it.str("campaignName") })
        assertEquals(listOf(null, "coins_rv"), stored("AdsClick").map { it.str("product_id") })
    }

    @Test
    fun purchasesAndValidation() {
        start()
        assertNotNull(manager.provideCampaignFor("shop"))
        assertNotNull(manager.provideCampaignFor("vip"))
        // Never clicked: nothing recorded, nothing sent.
        backend.purchaseResult = "NOT_PAID"   // the store's verdict does not undo what the game tracked
        // Neither product was clicked, so the purchase and the subscription record nothing and are
        // not marked processed.
        manager.trackInApp("gems_500", "4.99", "USD", "tx-0", "pt-0")
        manager.trackSubscriptionActivation(false, "vip_week", "9.99", "USD", "tx-0", "pt-0")
        assertFalse(manager.hasProcessedPurchase("gems_500"))

        // The click on gems_100 lets the next purchase be attributed to offer_gems_100.
        manager.trackProductClick(9, "gems_100")
        manager.trackInApp("gems_100", "0.99", "USD", "tx-1", "pt-1")
        manager.trackProductClick(9, "gems_500")
        manager.trackInApp("gems_500", "4.99", "USD", "tx-2")   // one id only: no validation
        // External purchases need no click and are stored under a fixed campaign name.
        manager.trackExternalInApp("ext_pack", "1.99", "EUR")
        manager.trackProductClick(0, "vip_week")
        // A trial activation is stored as TrialActivation and the paid external one as
        // PaidSubscriptionActivation.
        manager.trackSubscriptionActivation(true, "vip_week", "0", "USD", "tx-3", "pt-3")
        manager.trackExternalSubscriptionActivation(false, "ext_sub", "2.99", "USD", "tx-4", "pt-4")

        // Three verify calls are expected, for gems_100, vip_week and ext_sub; gems_500 and
        // ext_pack lack a purchase token.
        assertTrue(waitFor { stored("inApps").size == 3 && stored("TrialActivation").size == 1
            && stored("PaidSubscriptionActivation").size == 1 && backend.calls("verify_purchase").size == 3 })
        val inApps = stored("inApps")
        assertEquals(listOf("offer_gems_100", "offer_gems_500", "externalInAppCampaign"), inApps.map { it.str("campaignName") })
        assertEquals(listOf("gems_100", "0.99", "USD", "tx-1"),
            listOf("product_id", "price", "currency", "transaction_id").map { inApps[0].str(it) })
        assertEquals("vip_weekly", stored("TrialActivation").single().str("campaignName"))
        assertEquals("externalSubscriptionCampaign", stored("PaidSubscriptionActivation").single().str("campaignName"))

        // Records upload side by side, so their order is not fixed.
        val verify = backend.calls("verify_purchase").sortedBy { it.params.get("object_id").asString }
        // After sorting by object_id, index 1 is the gems_100 call, whose transaction id and
        // purchase token are checked.
        assertEquals(listOf("ext_sub", "gems_100", "vip_week"), verify.map { it.params.get("object_id").asString })
        assertEquals(listOf(true, false, true), verify.map { it.params.get("is_subscription").asBoolean })
        assertEquals(listOf("tx-1", "pt-1"), listOf("transaction_id", "purchase_token").map { verify[1].params.get(it).asString })
        assertTrue(verify[1].auth!!.startsWith("token-"))
        // All five ids count as processed although the backend answered NOT_PAID.
        assertTrue(listOf("gems_100", "gems_500", "ext_pack", "vip_week", "ext_sub").all { manager.hasProcessedPurchase(it) })
    }

    @Test
    fun grantedRewardsBonusesAndUsedProducts() {
        start()
        // The returned campaigns are ignored; providing them lets the product clicks below find
        // their products.
        manager.provideCampaignFor("rv")
        manager.trackProductClick(7, "coins_rv")
        manager.trackRewardGranted("coins_rv")
        manager.provideCampaignFor("bonus")
        manager.trackProductClick(15, "gift")
        manager.trackFreeBonusGranted("gift")
        manager.provideCampaignFor("shop")
        manager.trackProductClick(9, "tips")
        manager.trackOrdinaryProductUsed("tips")
        manager.trackOrdinaryProductUsed("never_clicked")

        // Each nested product allows one use per session: the campaigns with no product left are gone.
        assertNull(manager.provideCampaignFor("rv"))
        assertNull(manager.provideCampaignFor("bonus"))
        // Cast to the in-app campaign type to read its product list; tips used up its one use this
        // session.
        val shop = manager.provideCampaignFor("shop") as com.talvotix.android.plugin.model.campaigns.GDFInAppCampaign
        assertFalse(shop.products.contains("tips"))
        // never_clicked is marked processed even without a click.
        assertTrue(listOf("coins_rv", "gift", "tips", "never_clicked").all { manager.hasProcessedPurchase(it) })
        // Rewards, bonuses and used products never trigger purchase verification.
        assertTrue(backend.calls.none { it.method == "verify_purchase" })
    }

    @Test
    fun currencyTransactions() {
        start()
        manager.provideCampaignFor("shop")
        // An empty list and an unparseable payload store nothing, so only three Transaction
        // records arrive.
        manager.trackExpenseTransaction("[]")
        manager.trackIncomeTransaction("shop", "not json")
        manager.trackProductClick(9, "gems_100")
        // Two bonuses in one call become two records that share one transaction_id; keys has no
        // Quantity or FinalBalance, so both values are 0; the earlier click sets campaignName to
        // offer_gems_100.
        manager.trackIncomeTransaction("shop",
            """[{"BonusName": "gems", "Quantity": 100, "FinalBalance": 150, "Group": "premium"}, {"BonusName": "keys"}]""",
            "gems_100", "0.99", "USD")
        manager.trackExpenseTransaction("""[{"BonusName": "gems", "Quantity": 20, "FinalBalance": 130}]""")

        assertTrue(waitFor { stored("Transaction").size == 3 })
        // The destructuring depends on upload order: both income records first, then the expense.
        val (gems, keys, spend) = stored("Transaction")
        assertEquals(listOf("receive", "shop", "gems", "premium", "gems_100", "0.99", "USD", "offer_gems_100"),
            listOf("transaction_type", "transaction_source", "bonus_type", "group", "product_id", "price", "currency", "campaignName")
                .map { gems.str(it) })
        assertEquals(listOf(100, 150), listOf(gems.get("bonus_value").asInt, gems.get("bonus_balance").asInt))
        assertEquals(gems.str("transaction_id"), keys.str("transaction_id"))
        assertEquals(listOf(0, 0), listOf(keys.get("bonus_value").asInt, keys.get("bonus_balance").asInt))
        // An expense has no source and no campaign.
        assertEquals(listOf("spend", "gems", null, null), listOf("transaction_type", "bonus_type", "transaction_source", "campaignName").map { spend.str(it) })
        assertEquals(20, spend.get("bonus_value").asInt)
    }

    @Test
    fun customEventsCarryTheGameProgressInBatchesOfTen() {
        start()
        // Mode, level and max level are copied onto every custom event as strings: "arena", "4"
        // and "7".
        manager.setGameMode("arena")
        manager.setGameLevel(4)
        manager.setGameMaxLevel(7)
        repeat(9) { manager.trackCustomEvent("level_up", """{"stars": $it, "boss": "golem"}""") }
        // The tenth event fills the default batch, so all ten go in one store call; its broken
        // JSON drops only custom_params.
        manager.trackCustomEvent("quit", "{broken")

        assertTrue(waitFor { stored("SessionEvent").size == 10 })
        assertEquals(1, backend.calls("store").count { it.params.get("model").asString == "SessionEvent" })
        val first = stored("SessionEvent").first()
        assertEquals("level_up", first.str("event_name"))
        assertEquals("golem", first.getAsJsonObject("custom_params").get("boss").asString)
        assertEquals(listOf("arena", "4", "7"), listOf(first.str("mode"), first.str("level"), first.str("maxLevel")))
        assertTrue(first.has("session_id") && first.has("sessionNumber"))
        val last = stored("SessionEvent").last()
        assertEquals("quit", last.str("event_name"))
        assertFalse(last.has("custom_params"))
    }

    @Test
    fun analyticsUploadTuning() {
        start()
        manager.provideCampaignFor("game_start")
        // With a group size of 2, two impressions go in one store call.
        manager.tweakAnalyticsConfig(2, 30)
        repeat(2) { manager.trackImpression(6) }
        assertTrue(waitFor { stored("Impression").size == 2 })
        assertEquals(1, backend.calls("store").count { it.params.get("model").asString == "Impression" })

        manager.trackImpression(6)   // alone in the queue: goes when the 30 s interval ends
        // Advances the clock 1 s per poll until the 30 s interval has passed and the single queued
        // impression is sent.
        assertTrue(waitFor { advance(1_000); stored("Impression").size == 3 })

        // Back to the default batch of ten: ten more impressions make one more call, for 13
        // records in three calls.
        manager.resetAnalyticsConfig()
        repeat(10) { manager.trackImpression(6) }
        assertTrue(waitFor { stored("Impression").size == 13 })
        assertEquals(3, backend.calls("store").count { it.params.get("model").asString == "Impression" })
    }
}
