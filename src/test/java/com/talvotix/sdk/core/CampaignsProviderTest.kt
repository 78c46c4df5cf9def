/*
 * Unit tests for CampaignsProvider, built from real GeneralStorage, LimitsHolder, CampaignsTracker
 * and LtoCampaignManager instances on one Robolectric application, with no network. Contexts are
 * written as JSON strings and parsed into CampaignsContext. load installs the parsed campaigns
 * into the provider and any limits into the shared LimitsHolder. show only requests a campaign,
 * although event occurrences still count, as eventPositions shows. showAndTrack also reports an
 * impression of the campaign's type, so impression limits advance. The tests cover event
 * positions, parameter rules, impression, click and grant limits, intervals, temporary limits,
 * status, referrer and purchase filters, nested products, default campaigns and offer triggers.
 */
package com.talvotix.sdk.core

import android.content.pm.PackageInfo
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.core.lto.LtoPrefsStorage
import com.talvotix.sdk.counter.CounterStorage
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.Event
import com.talvotix.sdk.model.ImpressionSource
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.utils.JsonFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CampaignsProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * storage and limitsHolder are shared by the tracker and provider below, so counters the
     * tracker keeps and limits loaded here are the ones the provider reads.
     */
    private val storage = GeneralStorage(app)
    private val limitsHolder = LimitsHolder(storage)
    private val tracker = CampaignsTracker(SessionCounter(storage), storage, LtoPrefsStorage(app), CounterStorage(app), limitsHolder)
    private val lto = LtoCampaignManager(app, tracker, LtoPrefsStorage(app))
    private val provider = CampaignsProvider(app, tracker, lto, storage, limitsHolder)

    /**
     * Builds {"campaigns": [..] , "limits": ..}, leaving the limits key out when limits is null;
     * the !! fails the test on JSON that does not parse.
     */
    private fun parse(campaigns: List<String>, limits: String? = null) = JsonFacade.fromJson(
        """{"campaigns": [${campaigns.joinToString()}] ${limits?.let { ", \"limits\": $it" } ?: ""}}""",
        CampaignsContext::class.java
    )!!

    /**
     * Replaces the provider's campaigns every time, but replaces limits only when some are given,
     * so limits from an earlier load stay in force otherwise.
     */
    private fun load(vararg campaigns: String, limits: String? = null) {
        val context = parse(campaigns.toList(), limits)
        provider.campaigns = context.parsedCampaigns("user-1")
        context.limits?.let { limitsHolder.initLimits(it) }
    }

    /** A campaign with one product, shown at every occurrence of the event named like it; [more] adds keys. */
    private fun campaign(name: String, more: String = "", type: String = "inapp") = """
        {"name": "$name", "campaign_type": "$type",
         "events": [{"id": "$name", "global": {"from_value": 1, "period": 1}}],
         "nested_campaigns": [{"name": "$name-p", "product_id": "$name-p", "type": "consumable_product_id", "product_context": {}}]
         $more}"""

    /**
     * Returns the name of the campaign chosen for the event or placement, or null when none passes
     * its rules.
     */
    private fun show(event: String) = provider.provideCampaign(event, null)?.campaign?.name

    /**
     * Like show, but reports an impression of the returned campaign's type, which session, day,
     * global, period and type limits count.
     */
    private fun showAndTrack(event: String) =
        provider.provideCampaign(event, null)?.also { tracker.trackImpression(it.campaign.type) }?.campaign?.name

    /**
     * Passes each name as both event and campaign name, which works because the campaign helper
     * names its event after the campaign.
     */
    private fun available(vararg names: String) = names.filter { provider.isCampaignAvailable(it, it, null) }

    @Test
    fun eventPositions() {
        load(
            """{"name": "g", "campaign_type": "banner", "info": {"banner_position": "top"},
                "events": [{"id": "g", "global": {"from_value": 2, "period": 3, "to_value": 8}}]}""",
            """{"name": "s", "campaign_type": "banner", "info": {"banner_position": "top"},
                "events": [{"id": "s", "session": {"in_list": [1, 4]}}]}""",
            """{"name": "d", "campaign_type": "banner", "info": {"banner_position": "top"},
                "events": [{"id": "d", "daily": {"period": 2}}]}""",
            """{"name": "es", "campaign_type": "banner", "info": {"banner_position": "top"},
                "events": [{"id": "es", "event_in_session": {"session": {"from_value": 0, "period": 1},
                                                             "event": {"from_value": 3, "to_value": 4, "period": 1}}}]}"""
        )
        // The filter ignores its element and calls show once per number, so number i is the i-th
        // occurrence of the event.
        fun hits(event: String) = (1..10).filter { show(event) != null }

        // from_value 2, period 3, to_value 8 give 2, 5, 8; in_list gives occurrences 1 and 4;
        // daily period 2 gives every second one; event 3 to 4 in any session gives 3 and 4.
        assertEquals(listOf(2, 5, 8), hits("g"))
        assertEquals(listOf(1, 4), hits("s"))
        assertEquals(listOf(2, 4, 6, 8, 10), hits("d"))
        assertEquals(listOf(3, 4), hits("es"))
        tracker.resetSessionCounters()
        // After a session reset the session-scoped count starts again, so "s" hits 1 and 4 once
        // more despite the 10 earlier occurrences.
        assertEquals(listOf(1, 4), hits("s"))
    }

    @Test
    fun eventParams() {
        fun param(type: String, operation: String, value: String, more: String = "") =
            JsonFacade.fromJson(
                """{"id": "e", "params": [{"name": "p", "type": "$type", "operation": "$operation", "value": $value $more}]}""",
                Event::class.java
            )!!
        // Each triple is an event with one rule on parameter p, the input value and the expected
        // match; the "//" cases expect values reached from 2 in steps of 3 up to 10 (2, 5, 8) to
        // match, so 8 matches, 6 does not and 11 is past the end.
        val cases = listOf(
            Triple(param("int", ">=", "3"), 3, true),
            Triple(param("int", ">=", "3"), 2.9, false),
            Triple(param("int", "//", "3", ""","from": 2, "to": 10"""), 8, true),
            Triple(param("int", "//", "3", ""","from": 2, "to": 10"""), 6, false),
            Triple(param("int", "//", "3", ""","from": 2, "to": 10"""), 11, false),
            Triple(param("int_counter", "notin", "\"1,2\""), 2, false),
            Triple(param("int_counter", "in", "\"1, 2,x\""), 1, true),
            Triple(param("float", "<", "1.5"), 1.49, true),
            Triple(param("string", "match", "\"^lvl_[0-9]+$\""), "lvl_12", true),
            Triple(param("string", "!=", "\"a\""), "a", false),
            Triple(param("bool", "isnot", "true"), false, true),
            Triple(param("choice", "notin", """["a", "b"]"""), "b", false),
            Triple(param("date", ">", "\"2024-01-31\""), "2024-02-01", true),
            Triple(param("datetime", "<", "1700000000"), 1_600_000_000_000L, true),
            Triple(param("array", "in", "\"1,2\""), 2L, true),
            Triple(param("unknown", "=", "1"), 1, false)
        )
        cases.forEachIndexed { i, (event, input, expected) ->
            assertEquals("case $i", expected, event.isMatchParams(mapOf("p" to input)))
        }
        // A rule on a parameter that is missing, or with no parameter map at all, never matches,
        // even for "!="; an event with no rules matches a null map.
        assertFalse(param("int", "!=", "1").isMatchParams(mapOf("q" to 2)))
        assertFalse(param("int", "!=", "1").isMatchParams(null))
        assertTrue(JsonFacade.fromJson("""{"id": "e"}""", Event::class.java)!!.isMatchParams(null))
    }

    @Test
    fun campaignAndEventImpressionLimits() {
        load(
            campaign("ses", """, "impression_limit": {"session": 1}"""),
            campaign("day", """, "impression_limit": {"day": 2}"""),
            campaign("glob", """, "impression_limit": {"global": 1}"""),
            campaign("per", """, "impression_limit": {"period": 60, "period_limit": 1}"""),
            """{"name": "ev", "campaign_type": "banner", "info": {"banner_position": "top"},
                "events": [{"id": "ev", "global": {"from_value": 1, "period": 1}, "session_limit": 1}]}""",
            campaign("clicks", """, "click_limit": 1""", type = "subscription"),
            """{"name": "event_clicks", "campaign_type": "banner", "info": {"banner_position": "top"},
                "events": [{"id": "event_clicks", "global": {"from_value": 1, "period": 1}, "global_click_limit": 1}]}"""
        )
        // Each limit allows exactly its count of tracked impressions before the campaign is
        // withheld.
        assertEquals(listOf("ses", null), List(2) { showAndTrack("ses") })
        assertEquals(listOf("day", "day", null), List(3) { showAndTrack("day") })
        assertEquals(listOf("glob", null), List(2) { showAndTrack("glob") })
        assertEquals(listOf("per", null), List(2) { showAndTrack("per") })
        assertEquals(listOf("ev", null), List(2) { showAndTrack("ev") })
        assertEquals("clicks", show("clicks"))
        assertEquals("event_clicks", show("event_clicks"))
        tracker.trackClick(CampaignType.SUBSCRIPTION)
        tracker.trackClick(CampaignType.BANNER)
        // One tracked click of each type exhausts both click limits, though neither campaign's
        // impression was tracked.
        assertEquals(emptyList<String>(), available("clicks", "event_clicks"))

        tracker.resetSessionCounters()
        // After a session reset the test expects "ses", "per" and "ev" back, while the day and
        // global limits still block.
        assertEquals(listOf("ses", "per", "ev"), available("ses", "day", "glob", "per", "ev"))
        // Moving the last daily reset two days back makes onForeground run the daily reset, which
        // frees "day" but not "glob".
        storage.lastDailyResetMillis = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        tracker.onForeground()
        assertEquals(listOf("ses", "day", "per", "ev"), available("ses", "day", "glob", "per", "ev"))
    }

    @Test
    fun grantLimits() {
        load(
            campaign("rv", """, "session_rv_limit": 1""", type = "rewarded_video"),
            """{"name": "bonus", "campaign_type": "bonus_inapp",
                "events": [{"id": "bonus", "global": {"from_value": 1, "period": 1}, "global_bonus_limit": 1}],
                "nested_campaigns": [{"name": "bonus-p", "product_id": "bonus-p", "type": "bonus_product_id", "product_context": {}}]}"""
        )
        assertEquals(listOf("rv", "bonus"), available("rv", "bonus"))
        show("rv")
        tracker.trackClick(CampaignType.REWARDED_VIDEO, "rv-p")
        tracker.trackRewardGranted("rv-p")
        show("bonus")
        tracker.trackClick(CampaignType.BONUS, "bonus-p")
        tracker.trackBonusGranted("bonus-p")
        // Each grant limit is reached by a single granted reward or bonus for the campaign's
        // product.
        assertEquals(emptyList<String>(), available("rv", "bonus"))
    }

    @Test
    fun typeLimitsAndImpressionsPerSession() {
        load(
            campaign("a"), campaign("b"), campaign("i", type = "subscription"), campaign("j", type = "subscription"),
            """{"name": "place", "campaign_type": "inapp", "placements": ["place"],
                "nested_campaigns": [{"name": "n", "product_id": "n", "type": "consumable_product_id", "product_context": {}}]}""",
            limits = """{"inapps_limits": {"session": 1}, "impression_per_session_limit": 2}"""
        )
        assertEquals("a", showAndTrack("a"))
        // inapps_limits session 1 withholds a second in-app after "a".
        assertNull(show("b"))
        assertEquals("i", showAndTrack("i"))
        // The subscription "i" is not held by the in-app limit, but with "a" it makes the two
        // impressions impression_per_session_limit allows, so "j" is withheld.
        assertNull(show("j"))
        // The test expects the placement campaign to be shown twice even though both limits above
        // are already reached.
        assertEquals(listOf("place", "place"), List(2) { showAndTrack("place") })
    }

    @Test
    fun intervalsBetweenImpressions() {
        val interstitial = """, "info": {"splashscreen": {"type": "loader"}}"""
        load(campaign("a"), campaign("i", interstitial, "interstitial"), campaign("rv", type = "rewarded_video"),
            limits = """{"interstitial_interval": 3600}""")
        // interstitial_interval withholds the second interstitial but does not affect the in-app
        // "a".
        assertEquals(listOf("i", null), List(2) { showAndTrack("i") })
        assertEquals("a", show("a"))

        load(campaign("a"), campaign("i", interstitial, "interstitial"), campaign("rv", type = "rewarded_video"),
            limits = """{"rv_interstitial_interval": 3600}""")
        assertEquals("i", show("i"))
        show("rv")
        tracker.trackNestedAdsImpression(CampaignType.REWARDED_VIDEO)
        // rv_interstitial_interval starts from the rewarded video's nested-ads impression, so "i"
        // is withheld.
        assertNull(show("i"))
        assertEquals("a", show("a"))

        // The interstitial shown above is the last impression: for 3 s after it nothing is shown.
        load(campaign("a"), limits = """{"global_interval": 3}""")
        // No limits are passed to the earlier loads of this test, so only this global_interval of
        // 3 applies, counted from that interstitial.
        assertNull(show("a"))
        assertTrue(waitFor { provider.isCampaignAvailable("a", "a", null) })
    }

    @Test
    fun temporaryLimitsAfterPurchase() {
        val group = """{"id": 7, "period": 60, "include_if_any_purchased": [{"key": "pack"}], "inapps_limits": {"period": 1}}"""
        load(campaign("a"), limits = """{"temporary_limits": [$group]}""")
        // Before a purchase the group is not active, so "a" is shown freely.
        assertEquals(listOf("a", "a"), List(2) { showAndTrack("a") })

        tracker.trackInAppPurchase("pack")
        assertEquals(listOf("a", null), List(2) { showAndTrack("a") })
        tracker.trackInAppPurchase("pack")
        // The test expects a second purchase of "pack" to make "a" available again at once.
        assertEquals("a", show("a"))

        limitsHolder.initLimits(parse(emptyList(), """{"global_interval": 30, "temporary_limits": [
            {"id": 8, "period": 60, "include_if_any_purchased": [{"key": "pack"}], "global_interval": 45}]}""").limits!!)
        // The group is active, since "pack" was bought above, and its global_interval of 45
        // overrides the base value of 30.
        assertEquals(45.0, limitsHolder.getActiveLimits().globalIntervalSeconds)
    }

    @Test
    fun statusAndReferrerFilters() {
        load(
            campaign("trial_or_paid", """, "subscription_status": "trial_or_paid""""),
            campaign("never_subscribed", """, "subscription_status": "never_subscribed""""),
            campaign("free_inapp", """, "inapp_status": "free_users""""),
            campaign("paying", """, "paying_status": "paying""""),
            campaign("unauthorized", """, "social_authorization_status": "unauthorized""""),
            campaign("ref1", """, "include_referrer_ids": [{"key": "ref1"}]"""),
            campaign("not_ref2", """, "exclude_referrer_ids": [{"key": "ref2"}]""")
        )
        val all = arrayOf("trial_or_paid", "never_subscribed", "free_inapp", "paying", "unauthorized", "ref1", "not_ref2")
        // With no status or referrer set, only campaigns aimed at never subscribed and free users
        // and the referrer exclusion pass.
        assertEquals(listOf("never_subscribed", "free_inapp", "not_ref2"), available(*all))

        provider.subscriptionStatus = SubscriptionState.EXPIRED_PAID
        provider.referrerId = "ref1"
        // An expired paid subscription counts as paying but not as trial_or_paid, and referrer
        // ref1 now passes its include list.
        assertEquals(listOf("free_inapp", "paying", "ref1", "not_ref2"), available(*all))

        provider.subscriptionStatus = SubscriptionState.ACTIVE_TRIAL
        provider.inAppStatus = InAppStatus.PURCHASED
        provider.authorizationStatus = AuthorizationStatus.UNAUTHORIZED
        provider.referrerId = "ref2"
        // Referrer ref2 now fails not_ref2's exclusion, and the in-app purchase status removes
        // free_inapp.
        assertEquals(listOf("trial_or_paid", "paying", "unauthorized"), available(*all))
    }

    @Test
    fun purchaseFilters() {
        load(
            campaign("all_ab", """, "include_if_all_purchased": [{"key": "a"}, {"key": "b"}]"""),
            campaign("not_c", """, "exclude_if_any_purchased": [{"key": "c"}]"""),
            campaign("any_c", """, "include_if_any_purchased": [{"key": "x"}, {"key": "c"}]"""),
            campaign("not_all_ab", """, "exclude_if_all_purchased": [{"key": "a"}, {"key": "b"}]"""),
            """{"name": "banner_c", "campaign_type": "banner", "placements": ["top"], "info": {"banner_position": "top"},
                "include_if_any_purchased": [{"key": "c"}]}""",
            campaign("inapp_c", """, "placements": ["top"], "include_if_any_purchased": [{"key": "c"}]""")
        )
        val all = arrayOf("all_ab", "not_c", "any_c", "not_all_ab")
        tracker.trackInAppPurchase("a")
        assertEquals(listOf("not_c", "not_all_ab"), available(*all))
        // With only "a" bought, the placement "top" yields inapp_c, not banner_c.
        assertEquals("inapp_c", show("top"))

        storage.addPurchasedSubsProduct("b")
        storage.addUsedFreeProduct("c")
        // A subscription product and a used free product both count as purchases for these
        // filters, so "b" completes all_ab and "c" satisfies any_c.
        assertEquals(listOf("all_ab", "any_c"), available(*all))
        assertEquals("banner_c", show("top"))
    }

    @Test
    fun nestedProducts() {
        load(
            """{"name": "bundle", "campaign_type": "inapp", "events": [{"id": "shop", "global": {"from_value": 1, "period": 1}}],
                "nested_campaigns": [
                  {"name": "noads", "product_id": "noads", "type": "non_consumable_product_id", "product_context": {}},
                  {"name": "gems", "product_id": "gems", "type": "consumable_product_id", "product_context": {}, "session_purchase": 1},
                  {"name": "promo", "product_id": "promo", "type": "cross_promo_product_id", "product_context": {},
                   "promoted_application": {"bundle_id": "com.other.game", "mediation_model": "appsflyer", "raw_promo_link": "l"}},
                  {"name": "vip", "product_id": "vip", "type": "consumable_product_id", "product_context": {}, "subscription_status": "paid"},
                  {"name": "ref", "product_id": "ref", "type": "consumable_product_id", "product_context": {},
                   "include_referrer_ids": [{"key": "r"}]}]}""",
            campaign("shop"),
            campaign("promo_game", """, "info": {"promoted_application":
                {"bundle_id": "com.other.game", "mediation_model": "appsflyer", "raw_promo_link": "l"}}""", "cross_promo")
        )
        fun nested() = provider.provideCampaign("shop", null)?.campaign?.let { "${it.name}:${it.nestedCampaigns?.map { n -> n.name }}" }

        // vip needs a paid subscription and ref needs referrer "r", so only three products are
        // offered.
        assertEquals("bundle:[noads, gems, promo]", nested())
        assertEquals(listOf("promo_game"), available("promo_game"))
        tracker.trackInAppPurchase("noads")
        tracker.trackClick(CampaignType.INAPP, "gems")
        tracker.trackInAppPurchase("gems")
        // The non-consumable noads is gone once bought, and gems after the one purchase its
        // session_purchase of 1 allows.
        assertEquals("bundle:[promo]", nested())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.other.game" })
        // With its game installed the promo product goes too, and the test expects the bundle, now
        // empty, to give way to the "shop" campaign.
        assertEquals("shop:[shop-p]", nested())
        assertEquals(emptyList<String>(), available("promo_game"))
        provider.referrerId = "r"
        assertEquals("bundle:[ref]", nested())
    }

    @Test
    fun defaultCampaignsAndUnsupportedOnes() {
        provider.defaultCampaigns = parse(listOf(
            campaign("start"),
            """{"name": "menu_banner", "campaign_type": "banner", "placements": ["menu"]}""",
            """{"name": "menu_note", "campaign_type": "notification", "placements": ["menu"],
                "info": {"creative": {"type": "system_alert", "info": {"title": "t", "body": "b"}}}}"""
        )).parsedCampaigns("user-1")!!

        val fromDefault = provider.provideCampaign("start", null)!!
        // With no remote campaigns loaded, the provider falls back to defaultCampaigns and flags
        // the result as a default.
        assertEquals("start" to true, fromDefault.campaign.name to fromDefault.isDefaultCampaign)

        load("""{"name": "remote", "campaign_type": "banner", "info": {"banner_position": "top"},
            "events": [{"id": "start", "global": {"from_value": 1, "period": 1}}]}""")
        val fromRemote = provider.provideCampaign("start", null)!!
        // A remote campaign on the same event wins over the default.
        assertEquals("remote" to false, fromRemote.campaign.name to fromRemote.isDefaultCampaign)

        load()
        // After an empty remote load the test expects no campaign for "start".
        assertNull(show("start"))
        // For placement "menu", menu_note is expected rather than menu_banner, which has no info
        // block.
        assertEquals("menu_note", show("menu"))
    }

    @Test
    fun ltoIsLaunchedByItsTrigger() {
        load("""{"name": "sale", "campaign_type": "limited_time_offer", "tag": {"name": "sale_tag"},
            "spots": [{"name": "shop_spot"}], "duration": 60,
            "triggers": [{"id": "level_end", "global": {"from_value": 1, "period": 1}, "is_showing": true}],
            "nested_campaigns": [{"name": "p", "product_id": "p", "type": "consumable_product_id", "product_context": {},
                                  "subscription_status": "free_users"}]}""")

        // A silent lookup neither returns the offer nor launches it.
        assertNull(provider.getCampaignSilently("level_end", null))
        assertFalse(lto.isCampaignActive("sale"))

        // The trigger launches the offer, and the result reports TRIGGER as its source.
        val launched = provider.provideCampaign("level_end", null)!!
        assertEquals("sale" to ImpressionSource.SourceType.TRIGGER, launched.campaign.name to launched.source.type)
        assertTrue(lto.isCampaignActive("sale"))
        // Once active, the offer is served at its spot.
        assertEquals("sale", show("shop_spot"))

        // Its last product filtered out: subscribers get the empty offer and the offer completes.
        val handler = CampaignUpdateHandler(app, tracker, lto, storage)
        // The handler has its own subscription status, so only its view of the product filter
        // changes.
        val updates = handler.subscribeCampaignUpdates("sale").map { it.nestedCampaigns.orEmpty() }.test()
        handler.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        updates.assertValue(emptyList())
        // Filtering out the offer's only product ends the offer.
        assertFalse(lto.isCampaignActive("sale"))
    }
}
