/*
 * End-to-end tests of limited-time offers, run through a Talvotix client that loads a TestBackend
 * context. Each offer is launched by calling campaign with its trigger event. The tests check how
 * offers take and displace spots, the ways an offer ends, and the restoring of saved offers on a
 * new client. They also check activation limits and delays that hold across clients. Completed
 * offers are collected from observeCompleteOfferEvents into a list that the tests poll with
 * waitFor.
 */
package com.talvotix.sdk.core.lto

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.advance
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.config.SubscriptionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LtoCampaignManagerTest {

    private val backend = TestBackend()
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = backend.close()

    /** A 60-minute in-app offer launched by the event [trigger] into the first free of [spots]. */
    private fun lto(name: String, trigger: String, spots: String, tag: String, more: String = "", triggerMore: String = "") =
        """{"name": "$name", "campaign_type": "limited_time_offer", "duration": 60, "tag": {"name": "$tag"},
            "triggers": [{"id": "$trigger", "global": {"from_value": 1, "period": 1}$triggerMore}],
            "spots": [${spots.split(",").joinToString { "{\"name\": \"$it\"}" }}],
            "nested_campaigns": [{"name": "${name}_pack", "product_id": "${name}_product", "type": "consumable_product_id", "product_context": {}}]$more}"""

    /** An SDK client that has applied the backend's context. */
    private fun client(vararg campaigns: String): Talvotix {
        // Set before the client is built so the context it loads holds these campaigns; waiting
        // for the load keeps triggers from firing before the offers exist.
        backend.context = """{"campaigns": [${campaigns.joinToString()}]}"""
        return Talvotix(app, TalvotixConfig("TestGame", "default_config.json")).apply {
            var loaded = false
            observeConfigLoaded().subscribe { loaded = true }
            initialSetup()
            assertTrue(waitFor { loaded })
        }
    }

    private fun Talvotix.offers() = getLimitedOffers().map { it.campaignName }

    /**
     * The list fills as completion events arrive, so it must be created before the actions whose
     * completions it should see.
     */
    private fun Talvotix.completed() = mutableListOf<String>().also { list ->
        observeCompleteOfferEvents().subscribe { list += it.campaignName }
    }

    @Test
    fun offersTakeFreeSpotsAndOnlyPriorityDisplacesAnother() {
        val sdk = client(
            lto("sale_a", "t1", "shop", "sale"),
            lto("sale_b", "t2", "shop,menu", "sale"),
            lto("gift", "t3", "shop", "gift"),
            lto("flash", "t4", "shop", "flash", triggerMore = ", \"is_priority_launch\": true"),
            lto("flash2", "t5", "shop", "flash2", triggerMore = ", \"is_priority_launch\": true"),
            lto("menu_gift", "t6", "shop,menu", "gift"),
        )
        val completed = sdk.completed()

        sdk.campaign("t1")
        assertEquals(listOf("sale_a"), sdk.offers())
        sdk.campaign("t2") // "menu" is free, but an offer with the same tag is active
        sdk.campaign("t3") // its only spot is taken
        assertEquals(listOf("sale_a"), sdk.offers())
        sdk.campaign("t6") // the next free spot of its list
        assertEquals(listOf("sale_a", "menu_gift"), sdk.offers())
        // The second offer sits in "menu", the second spot in its list, because "shop" is taken.
        assertEquals("menu", sdk.getLimitedOffers()[1].spot)

        sdk.campaign("t4") // priority: takes the first spot held by a non-priority offer
        assertEquals(listOf("menu_gift", "flash"), sdk.offers())
        // The displaced offer is reported as completed.
        assertTrue(waitFor { completed == listOf("sale_a") })
        sdk.campaign("t5") // a priority offer is never displaced
        assertEquals(listOf("menu_gift", "flash"), sdk.offers())
        // Asking for spot "shop" now returns the priority offer that holds it.
        assertEquals("flash", sdk.campaign("shop")?.name)
    }

    @Test
    fun offersEndAtTheirTimeOnPurchaseAndOnStatusChange() {
        // 120 s from now, which is earlier than the start plus 60 minutes.
        val finishSec = System.currentTimeMillis() / 1000 + 120
        val sdk = client(
            lto("short", "t1", "a", "t_short", ", \"finished_at\": $finishSec"),
            lto("stop_on_buy", "t2", "b", "t_buy", ", \"is_stopped_by_purchase\": true"),
            lto("free_only", "t3", "c", "t_free", ", \"subscription_status\": \"free_users\""),
        )
        val completed = sdk.completed()
        listOf("t1", "t2", "t3").forEach { sdk.campaign(it) }
        assertEquals(listOf("short", "stop_on_buy", "free_only"), sdk.offers())
        val short: LtoInfo = sdk.getLimitedOffers()[0]
        assertEquals(finishSec * 1000, short.endTimeMillis) // the forced finish comes before start + 60 min

        sdk.trackExternalInApp("other_product", "1.99", "USD")
        // Only the offer's own product, stop_on_buy_product from the lto helper, stops it.
        assertEquals(listOf("short", "stop_on_buy", "free_only"), sdk.offers())
        sdk.trackExternalInApp("stop_on_buy_product", "1.99", "USD")
        assertEquals(listOf("short", "free_only"), sdk.offers())

        sdk.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        // A paid subscription no longer fits free_only's free_users status, so it ends.
        assertEquals(listOf("short"), sdk.offers())

        advance(121_000) // the completion timer of the offer's end
        // The order matches the order in which the offers ended: purchase, status change, then
        // time.
        assertTrue(waitFor { completed == listOf("stop_on_buy", "free_only", "short") })
        assertEquals(emptyList<String>(), sdk.offers())
    }

    @Test
    fun savedOffersAreRestoredUnlessTheyNoLongerFitTheUser() {
        val campaigns = arrayOf(
            lto("free_only", "t1", "a", "t_free", ", \"subscription_status\": \"free_users\""),
            lto("long", "t2", "b", "t_long"),
        )
        val first = client(*campaigns)
        first.campaign("t1")
        first.campaign("t2")
        val saved = File(app.filesDir, "campaigns/lto")
        // Both active offers are expected in the saved campaigns/lto file.
        assertTrue(waitFor { saved.readText().contains("free_only") && saved.readText().contains("long") })

        val next = Talvotix(app, TalvotixConfig("TestGame", "default_config.json"))
        // Set before initialSetup so the restore already sees a trial subscription, which
        // free_only does not fit.
        next.subscriptionStatus = SubscriptionState.ACTIVE_TRIAL
        val completed = next.completed()
        next.initialSetup()
        // Checked without waiting for a load, so these offers come from the saved file.
        assertEquals(listOf("long"), next.offers())
        val restored = next.getLimitedOffers().single()
        assertEquals(first.getLimitedOffers()[1].startTimeMillis, restored.startTimeMillis)
        assertEquals(first.getLimitedOffers()[1].endTimeMillis, restored.endTimeMillis)
        assertTrue(waitFor { completed == listOf("free_only") })
        // The dropped offer is also removed from the saved file.
        assertTrue(waitFor { !saved.readText().contains("free_only") })
    }

    @Test
    fun activationLimitAndDelayAfterCompletionHoldForANewClient() {
        val campaigns = arrayOf(
            lto("once", "t1", "a", "t_once", ", \"activation_limit\": 1"),
            lto("later", "t2", "b", "t_later", ", \"delay\": 60"),
            lto("again", "t3", "c", "t_again"),
        )
        val first = client(*campaigns)
        listOf("t1", "t2", "t3").forEach { first.campaign(it) }
        listOf("once", "later", "again").forEach { first.completeOffer(it) }
        listOf("t1", "t2", "t3").forEach { first.campaign(it) }
        // After completion, "once" is held by its activation_limit of 1 and "later" by its 60
        // delay, while "again" launches again.
        assertEquals(listOf("again"), first.offers())

        val next = client(*campaigns)
        listOf("t1", "t2").forEach { next.campaign(it) }
        // A new client on the same storage keeps both holds; "again" is left out of the check.
        assertEquals(emptyList<String>(), next.offers() - "again")
    }
}
