/*
 * Starts a TalvotixManager against a TestBackend serving a chosen campaign context, then checks
 * three things. The first is which campaign an event or placement yields. The second is how
 * campaign-update subscribers learn that user state changed a shown campaign's products. The third
 * is how subscription, authorization, referrer and in-app status gate a campaign and fire their
 * change callbacks. Each test gets its manager from start, which sets the backend context before
 * starting. tearDown closes the backend after every test.
 */
package com.talvotix.android.plugin

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.android.plugin.callbacks.OnAuthorizationStatusChangeCallback
import com.talvotix.android.plugin.callbacks.OnInAppStatusChangeCallback
import com.talvotix.android.plugin.callbacks.OnPurchasedProductsChangeCallback
import com.talvotix.android.plugin.callbacks.OnReferrerChangeCallback
import com.talvotix.android.plugin.callbacks.OnSubscriptionStatusChangeCallback
import com.talvotix.android.plugin.model.GDFCampaignType
import com.talvotix.android.plugin.model.campaigns.GDFBannerCampaign
import com.talvotix.android.plugin.model.campaigns.GDFBannerPosition
import com.talvotix.android.plugin.model.campaigns.GDFInAppCampaign
import com.talvotix.android.plugin.model.campaigns.GDFNotificationCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android application that the manager and RuntimeEnvironment need.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {

    /**
     * JUnit 4 makes a new test-class instance per test method, so each test gets its own backend.
     */
    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    /**
     * Takes bare campaign objects, separated by commas, and wraps them in the context's campaigns
     * array.
     */
    private fun start(campaigns: String): TalvotixManager {
        // The context is assigned before start, so the started manager begins with exactly these
        // campaigns.
        backend.context = """{"campaigns": [$campaigns]}"""
        return backend.start()
    }

    @Test
    fun provideCampaignForEventOrPlacement() {
        // shop_offer fires on level_end only when the int param level is at least 3, and it
        // carries one consumable product. boss_banner is tied to position 1 of the boss event and
        // sits at the bottom.
        val manager = start("""
            {"name": "shop_offer", "campaign_type": "inapp",
             "events": [{"id": "level_end", "global": {"from_value": 1, "period": 1},
                         "params": [{"name": "level", "operation": ">=", "type": "int", "value": 3}]}],
             "nested_campaigns": [{"name": "gems", "product_id": "gems_100", "type": "consumable_product_id", "product_context": {}}]},
            {"name": "boss_banner", "campaign_type": "banner", "info": {"banner_position": "bottom"},
             "events": [{"id": "boss", "global": {"in_list": [1]}}]}""")

        // Params arrive as a JSON string: level 5 passes the ">=" 3 check, so the in-app campaign
        // comes back.
        val offer = manager.provideCampaignFor("level_end", """{"level": 5}""") as GDFInAppCampaign
        assertEquals("shop_offer", offer.name)
        assertEquals(GDFCampaignType.InApp, offer.type)
        // products is a JSON string in which the nested product_id appears under the key
        // productId.
        assertTrue(offer.products.contains("\"productId\":\"gems_100\""))
        // The getCurrent* look-ups take the numeric type code. 9 is InApp and 1 matches no class,
        // so only the first call finds shop_offer. The subscription look-up finds nothing even
        // with code 9.
        assertEquals("shop_offer", manager.getCurrentInAppCampaign(9)?.name)
        assertNull(manager.getCurrentInAppCampaign(1))
        assertNull(manager.getCurrentSubscriptionCampaign(9))

        // Level 1 fails the ">= 3" check. The malformed "{level" carries no usable level either,
        // so both calls give null.
        assertNull(manager.provideCampaignFor("level_end", """{"level": 1}"""))
        assertNull(manager.provideCampaignFor("level_end", "{level"))
        // A named campaign is checked against the given event: shop_offer matches level_end with
        // level 3, while boss_banner has no level_end trigger.
        assertTrue(manager.isCampaignAvailable("shop_offer", "level_end", """{"level": 3}"""))
        assertFalse(manager.isCampaignAvailable("boss_banner", "level_end", """{"level": 3}"""))

        // The banner is for the first "boss" only; silent look-ups don't use that position up.
        repeat(2) { assertEquals("boss_banner", manager.provideCampaignFor("boss", null, true)?.name) }
        // The two silent calls left position 1 unused, so this first real boss event still gets
        // the banner and its bottom position.
        assertEquals(GDFBannerPosition.Bottom, (manager.provideCampaignFor("boss") as GDFBannerCampaign).position)
        // This is the second real boss event, which is not in the list [1], so nothing is served.
        assertNull(manager.provideCampaignFor("boss"))

        // The bundled default campaign still serves its placement; its type goes to the backend.
        assertTrue(manager.provideCampaignFor("game_start") is GDFNotificationCampaign)
        // The notification campaign just provided also becomes the current one.
        assertEquals("welcome_notification", manager.getCurrentNotificationCampaign()?.name)
        // update() fetches the context again, so the backend sees a second getContext call after
        // the one made at start.
        manager.update()
        assertTrue(waitFor { backend.calls("getContext").size == 2 })
        val sent = backend.calls("getContext")[1]
        // The type of the default campaign that was served reaches the backend as the list
        // ["notification"].
        assertEquals("""["notification"]""", sent.params.get("denied_testing_campaign_types").toString())
        // The second request is sent with the same JWT authorization value the backend issued.
        assertEquals("JWT token-1", sent.auth)
    }

    @Test
    fun campaignUpdatesFollowTheShownProducts() {
        // starter_pack is shown at the shop placement. Its vip product is limited to free users,
        // so which products it has depends on subscription status.
        val manager = start("""
            {"name": "starter_pack", "campaign_type": "inapp", "placements": ["shop"],
             "nested_campaigns": [
               {"name": "gems", "product_id": "gems_100", "type": "consumable_product_id", "product_context": {}},
               {"name": "vip", "product_id": "vip_week", "type": "consumable_product_id", "product_context": {},
                "subscription_status": "free_users"}]}""")
        // updates records "type:data" from the subscriber that stays registered. replaced records
        // anything from the subscriber that a later registration overrides.
        val updates = mutableListOf<String>()
        val replaced = mutableListOf<String>()
        // This campaign is never provided, so its subscriber must never fire.
        manager.subscribeCampaignUpdates("never_shown", object : OnCampaignUpdateCallback {
            override fun onUpdate(type: Int, data: String) { updates += "$type:$data" }
        })
        manager.subscribeCampaignUpdates("starter_pack", object : OnCampaignUpdateCallback {
            override fun onUpdate(type: Int, data: String) { replaced += data }
        })
        // A second registration for starter_pack replaces the first, which is why replaced must
        // stay empty.
        manager.subscribeCampaignUpdates("starter_pack", object : OnCampaignUpdateCallback {
            override fun onUpdate(type: Int, data: String) { updates += "$type:$data" }
        })
        // The user starts out free, so vip_week is among the shown products.
        assertTrue((manager.provideCampaignFor("shop") as GDFInAppCampaign).products.contains("vip_week"))

        // Becoming a paid subscriber drops vip_week. The shown campaign's products change, and the
        // subscriber gets type 9 and the campaign name.
        manager.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        assertEquals(listOf("9:starter_pack"), updates)
        assertEquals(emptyList<String>(), replaced)
        val products = manager.getCurrentInAppCampaign(9)!!.products
        assertTrue(products.contains("gems_100") && !products.contains("vip_week"))

        // Authorization plays no part in starter_pack's products, so no further update arrives.
        manager.authorizationStatus = AuthorizationStatus.AUTHORIZED
        assertEquals(1, updates.size)

        // Unsubscribing an unknown name is harmless. With starter_pack unsubscribed, the INACTIVE
        // change notifies no one.
        manager.unsubscribeCampaignUpdates("starter_pack")
        manager.unsubscribeCampaignUpdates("unknown")
        manager.subscriptionStatus = SubscriptionState.INACTIVE
        assertEquals(1, updates.size)
    }

    @Test
    fun userSegmentFiltersCampaignsAndReportsRealChanges() {
        // vip_offer needs trial subscription, authorization, paying users and referrer ref1, all
        // at once.
        val manager = start("""
            {"name": "vip_offer", "campaign_type": "inapp",
             "events": [{"id": "menu", "global": {"from_value": 1, "period": 1}}],
             "subscription_status": "trial", "social_authorization_status": "authorized",
             "inapp_status": "paying_users", "include_referrer_ids": [{"key": "ref1"}],
             "nested_campaigns": [{"name": "vip", "product_id": "vip_pack", "type": "consumable_product_id", "product_context": {}}]}""")
        // Counts how many times each change callback fires, keyed by kind.
        val changes = mutableMapOf<String, Int>()
        fun count(key: String) { changes[key] = (changes[key] ?: 0) + 1 }
        manager.setSubscriptionStatusChangeCallback(object : OnSubscriptionStatusChangeCallback {
            override fun onChange() = count("subscription")
        })
        manager.setAuthorizationStatusChangeCallback(object : OnAuthorizationStatusChangeCallback {
            override fun onChange() = count("authorization")
        })
        manager.setReferrerChangeCallback(object : OnReferrerChangeCallback {
            override fun onChange() = count("referrer")
        })
        manager.setInAppStatusChangeCallback(object : OnInAppStatusChangeCallback {
            override fun onChange() = count("inapp")
        })
        manager.setPurchasedProductsChangeCallback(object : OnPurchasedProductsChangeCallback {
            override fun onChange() = count("purchases")
        })

        // Each value is set twice. The expected map allows one callback per kind, so assigning a
        // value that is already set must not fire.
        repeat(2) {
            manager.subscriptionStatus = SubscriptionState.ACTIVE_TRIAL
            manager.authorizationStatus = AuthorizationStatus.AUTHORIZED
            manager.referrerId = "ref1"
        }
        // A null subscription status is ignored. The status stays trial (see the stored event
        // below) and no extra callback fires.
        manager.subscriptionStatus = null
        // No purchase has been made yet, so the paying_users condition keeps vip_offer
        // unavailable.
        assertEquals(InAppStatus.NEVER_PURCHASED, manager.inAppStatus)
        assertFalse(manager.isCampaignAvailable("vip_offer", "menu"))

        // Two purchases fire the purchases callback twice, but in-app status changes only once,
        // from NEVER_PURCHASED to PURCHASED.
        manager.trackExternalInApp("coins_small", "0.99", "USD")
        manager.trackExternalInApp("coins_big", "4.99", "USD")
        val expected = mapOf("subscription" to 1, "authorization" to 1, "referrer" to 1, "inapp" to 1, "purchases" to 2)
        // Callbacks may arrive asynchronously, so the test polls with waitFor instead of asserting
        // right away.
        assertTrue(waitFor { changes == expected })
        assertEquals(InAppStatus.PURCHASED, manager.inAppStatus)
        assertTrue(manager.isCampaignAvailable("vip_offer", "menu"))

        // The status strings travel with the analytics events.
        assertTrue(waitFor { backend.calls("store").any { it.params.get("model").asString == "inApps" } })
        val event = backend.calls("store").first { it.params.get("model").asString == "inApps" }
            .params.getAsJsonArray("objects")[0].asJsonObject
        assertEquals("trial", event.get("subscriptionStatus").asString)

        // A fresh init of the same instance still reports PURCHASED, so in-app status survives
        // re-initialization.
        val restarted = TalvotixManager.getInstance()
        restarted.init(RuntimeEnvironment.getApplication(), "TestGame", "default_config.json")
        assertEquals(InAppStatus.PURCHASED, restarted.inAppStatus)
    }
}
