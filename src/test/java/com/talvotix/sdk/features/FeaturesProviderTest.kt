/*
 * Checks the typed feature getters against app features that the test backend serves in the
 * context. A client starts from its bundled default config, and load() waits for the remote one.
 * After that, a getter returns the first option whose trigger fits the user, else the default.
 * Changes to subscription, referrer or purchases re-pick the value with no new load.
 */
package com.talvotix.sdk.features

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.model.config.SubscriptionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeaturesProviderTest {

    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    private fun client(defaultConfig: String) = Talvotix(RuntimeEnvironment.getApplication(), TalvotixConfig("TestGame", defaultConfig))

    /**
     * Subscribes before initialSetup so the loaded signal can't be missed, then blocks until it
     * fires.
     */
    private fun Talvotix.load() {
        var loaded = false
        observeConfigLoaded().subscribe { loaded = true }
        initialSetup()
        assertTrue(waitFor { loaded })
    }

    @Test
    fun typedGettersNeedFeaturesAndFallBackForMissingOrWrongTypes() {
        backend.context = """{"campaigns": [], "app_features": {"double_coins": {"default": true, "options": []},
            "lives": {"default": 3, "options": []}, "title": {"default": "Hi", "options": []}}}"""
        // No bundled default config and nothing loaded yet.
        val sdk = client("no_such_config.json")
        // With no bundled config and nothing loaded, getters throw instead of falling back.
        val error = assertThrows(IllegalStateException::class.java) { sdk.features.getBoolean("double_coins") }
        assertEquals("Can't access value for 'double_coins'. Features were not initialized.", error.message)

        sdk.load()
        assertTrue(sdk.features.getBoolean("double_coins"))
        assertEquals(3L, sdk.features.getLong("lives"))
        assertEquals(3.0, sdk.features.getDouble("lives"), 0.0)
        assertEquals("Hi", sdk.features.getString("title"))
        // Wrong types and missing keys give the type's empty value: "", false, 0 or an empty map.
        assertEquals("", sdk.features.getString("lives"))
        assertFalse(sdk.features.getBoolean("title"))
        assertEquals(0L, sdk.features.getLong("missing"))
        assertEquals(emptyMap<String, Any>(), sdk.features.getCustom("missing"))
    }

    @Test
    fun firstOptionWhoseTriggerFitsTheUserWinsOverTheDefault() {
        backend.context = """{"campaigns": [], "app_features": {"color": {"default": "blue", "options": [
            {"value": "red", "trigger": {"include_referrer_ids": [{"key": "partner"}]}},
            {"value": "green", "trigger": {"include_if_any_purchased": [{"key": "vip"}]}},
            {"value": "gold", "trigger": {"paying_status": "paying"}}]},
            "double_coins": {"default": true, "options": []}}}"""
        val sdk = client("default_config.json")
        assertFalse(sdk.features.getBoolean("double_coins")) // the bundled default, until the remote one comes
        sdk.load()
        var updates = 0
        // skip(1) drops the first emission, so only the changes made below are counted.
        sdk.features.observeUpdate().skip(1).subscribe { updates++ }
        assertTrue(sdk.features.getBoolean("double_coins"))
        assertEquals("blue", sdk.features.getString("color"))

        sdk.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        // Paying status fits only the third option, so gold beats the default blue.
        assertEquals("gold", sdk.features.getString("color"))
        sdk.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        sdk.referrerId = "partner"
        // Both red and gold fit now; red comes first among the options, so it wins.
        assertEquals("red", sdk.features.getString("color"))
        sdk.referrerId = null
        sdk.subscriptionStatus = SubscriptionState.INACTIVE
        assertEquals("blue", sdk.features.getString("color"))
        // Five assignments give four updates, because setting ACTIVE_PAID a second time sends no
        // update.
        assertEquals(4, updates)

        sdk.trackExternalInApp("vip", "9.99", "USD")
        // Buying vip is enough for green, with no referrer and no paid subscription.
        assertEquals("green", sdk.features.getString("color"))
        assertEquals(mapOf("color" to "green", "double_coins" to true), sdk.features.getAllFeatures())
        // Defaults come only from the bundled file, which has no color entry, and still read false
        // after the remote true.
        assertEquals(mapOf("double_coins" to false), sdk.features.getAllDefaultFeatures())
    }
}
