/*
 * Runs Talvotix clients against TestBackend to check how the campaign context is loaded. It covers
 * how token and context error answers are handled and how a loaded context is saved under
 * campaigns/context. It also checks that the saved context is applied on the next start and that
 * keys the context omits fall back to defaults. Every client made by newClient increments one
 * shared counter on each config-loaded notification. Tests therefore wait for loaded to reach an
 * exact count after each update().
 */
package com.talvotix.sdk.core

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.model.InAppCampaign
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CampaignsLoaderTest {

    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by every client in a test, so a restart's client keeps counting from the previous
     * total.
     */
    private var loaded = 0

    @After
    fun tearDown() = backend.close()

    private fun newClient() = Talvotix(app, TalvotixConfig("TestGame", "default_config.json")).apply {
        observeConfigLoaded().subscribe { loaded++ }
    }

    @Test
    fun tokenErrorsOnGetContextRetryWithAReissuedOrFreshToken() {
        val client = newClient()
        // Requests are retried 3 times, so four error answers reach the SDK.
        backend.errors["getToken"] = mutableListOf(3, 3, 3, 3)
        client.update()
        // All four getToken attempts fail, so this update ends at the token step with only a log
        // line and no load, leaving loaded at 0.
        assertTrue(waitFor { ShadowLog.getLogsForTag("[Talvotix]").any { it.msg == "Failed to fetch authorization token." } })

        // With error 3 on getContext the test expects one reissueToken call made with token-1 and
        // the next getContext sent with the reissued token-2.
        backend.errors["getContext"] = mutableListOf(3, 3, 3, 3)
        client.update()
        assertTrue(waitFor { loaded == 1 })
        assertEquals("JWT token-1", backend.calls("reissueToken").single().auth)
        assertEquals("JWT token-2", backend.calls("getContext").last().auth)

        // With error 5 a fresh token is fetched instead: the 6 getToken calls are the 4 failed
        // ones, the one that gave token-1 and the one that gives token-3.
        backend.errors["getContext"] = mutableListOf(5, 5, 5, 5)
        client.update()
        assertTrue(waitFor { loaded == 2 })
        assertEquals(6, backend.calls("getToken").size)
        assertEquals("JWT token-3", backend.calls("getContext").last().auth)

        // Any other error ends the load quietly; the next update loads again.
        backend.errors["getContext"] = mutableListOf(7, 7, 7, 7)
        client.update()
        // Updates are tried once the fourth error has been answered, until one sends a request.
        assertTrue(waitFor { if (backend.calls("getContext").size == 14) client.update(); loaded == 3 })
        assertEquals(15, backend.calls("getContext").size)
        // No new token was requested for error 7, so the count stays at 6.
        assertEquals(6, backend.calls("getToken").size)
    }

    @Test
    fun theRemoteContextIsBackedUpRestoredAndKeepsLimitsItLacks() {
        backend.context = """{"limits": {"global_interval": 30.0}, "campaigns": [{"name": "remote_notification",
            "campaign_type": "notification", "events": [{"id": "remote_event", "global": {"from_value": 1, "period": 1}}],
            "info": {"creative": {"type": "system_alert", "info": {"title": "Hi", "body": "Body"}}}}]}"""
        val first = newClient()
        // Nothing is stored yet, so a fresh client has no config before its first update.
        assertFalse(first.isConfigLoaded)
        first.update()
        assertTrue(waitFor { loaded == 1 })
        assertTrue(waitFor { File(app.filesDir, "campaigns/context").readText().contains("remote_notification") })

        // A restart applies the stored context before any load.
        val client = newClient()
        assertTrue(client.isConfigLoaded)
        // The restored context came from the file, not a sync, so no sync time is recorded in this
        // client.
        assertNull(client.contextSyncTime)
        assertEquals(30.0, client.limits.globalIntervalSeconds)
        assertNotNull(client.campaign("remote_event", silently = true))

        // A context without limits: the test expects the stored global_interval of 30 to stay,
        // while the campaign list is replaced.
        backend.context = """{"campaigns": []}"""
        client.update()
        assertTrue(waitFor { loaded == 2 })
        assertEquals(30.0, client.limits.globalIntervalSeconds)
        assertNull(client.campaign("remote_event", silently = true))

        // Back to the bundled default: stored context, limits and token go.
        client.resetAndForceUpdate()
        assertFalse(client.isConfigLoaded)
        assertNull(client.limits.globalIntervalSeconds)
        // The bundled default_config.json is applied at once, so its game_start campaign is
        // available before the reload finishes.
        assertNotNull(client.campaign("game_start", silently = true))
        assertTrue(waitFor { loaded == 3 })
        // token-2 came with the restart (no session counted yet), token-3 with the reset.
        assertEquals("JWT token-3", backend.calls("getContext").last().auth)
    }

    @Test
    fun keysTheContextLeavesOutTakeTheirDefaults() {
        backend.context = """{"app_features": {"lives": {"default": 99}}, "campaigns": [{"name": "shop",
            "campaign_type": "inapp", "events": [{"id": "shop_open", "global": {"from_value": 1, "period": 1}}],
            "nested_campaigns": [{"name": "coins", "product_id": "coins_100", "type": "consumable_product_id"}]}]}"""
        val client = newClient()
        client.update()
        assertTrue(waitFor { loaded == 1 })
        assertEquals(99L, client.features.getLong("lives"))
        val product = (client.campaign("shop_open") as InAppCampaign).products.single()
        assertEquals("coins_100", product.productId)
        // The product omits product_context, and the test expects an empty map rather than null.
        assertEquals(emptyMap<String, Any>(), product.productContext)
    }
}
