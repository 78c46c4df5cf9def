/*
 * Tests the manager's init and setup lifecycle against the fake backend: token and context
 * requests, the default config file, the guards against a second init or setup, update, reset, and
 * properties that either reload the context or store a mapping. The helper started runs init,
 * registers a counter for config loads and calls setup, then blocks until the first remote config
 * arrives. Later loads bump the same counter, so tests count reloads with it. Stored state is read
 * back from the "sdk.general.prefs" preferences and the campaigns/context file, and SDK log lines
 * serve as counters for work that was or was not started.
 */
package com.talvotix.android.plugin

import android.content.Context
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.network.Environment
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
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {

    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts OnConfigLoadedCallback calls; each finished context load adds one.
     */
    private var loaded = 0

    @After
    fun tearDown() = backend.close()

    /**
     * The same preferences file the SDK writes, so tests can check what was persisted.
     */
    private fun prefs() = app.getSharedPreferences("sdk.general.prefs", Context.MODE_PRIVATE)

    /**
     * Counts exact message matches under the SDK's log tag; a count that does not grow shows that
     * an action was skipped.
     */
    private fun logCount(message: String) = ShadowLog.getLogsForTag("[Talvotix]").count { it.msg == message }

    /** init + setup as Unity does, then waits for the first remote config. */
    private fun started(defaultConfig: String = "default_config.json") = TalvotixManager.getInstance().apply {
        init(app, "TestGame", defaultConfig)
        setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() { loaded++ }
        })
        setup()
        // Returns only after the first load, so callers can inspect the token and context calls
        // that setup made.
        assertTrue(waitFor { loaded == 1 })
    }

    @Test
    fun initSetupLoadsTheRemoteConfig() {
        // context_built_at is in seconds: 1700000000.0 becomes 1700000000000 ms in
        // contextSyncTime.
        backend.context = """{"campaigns": [], "context_built_at": 1700000000.0}"""
        val manager = started()

        // single() also asserts that setup requested exactly one token.
        val token = backend.calls("getToken").single().params
        assertEquals("TestGame", token.getAsJsonObject("application").get("name").asString)
        assertEquals(manager.clientId, token.get("clientId").asString)
        // The context request sends the issued token behind a "JWT " prefix; the fake backend
        // numbers its tokens token-1, token-2, and so on, in the order it issues them.
        assertEquals("JWT token-1", backend.calls("getContext").single().auth)
        assertEquals(1700000000000L, manager.contextSyncTime?.remoteTimeMillis)
        // The remote campaign list is empty, so this campaign can only come from
        // default_config.json.
        assertNotNull(manager.provideCampaignFor("game_start"))

        // A second setup starts nothing.
        manager.setup()
        // One loading log line in total shows that the second setup returned without starting a
        // load.
        assertEquals(1, logCount("Start context loading."))
    }

    @Test
    fun setupReportsTheTrackedAppsThatAreInstalled() {
        File(app.filesDir, "campaigns").mkdirs()
        // Writes a stored context before start; the test app's own package is installed and the
        // example one is not, so only the package name should be reported.
        File(app.filesDir, "campaigns/context").writeText("""{"tracked_app_ids": ["${app.packageName}", "com.example.absent"]}""")
        started()

        assertTrue(waitFor { backend.calls("store").any { it.params.get("model").asString == "TrackInstalls" } })
        val store = backend.calls("store").single { it.params.get("model").asString == "TrackInstalls" }
        assertEquals(listOf(app.packageName), store.params.getAsJsonArray("objects")[0].asJsonObject.getAsJsonArray("apps").map { it.asString })
        // Store calls carry the bare token, without the "JWT " prefix used for getContext.
        assertEquals("token-1", store.auth)
    }

    @Test
    fun callsBeforeInitThrowAndASecondInitKeepsTheFirstClient() {
        val manager = TalvotixManager.getInstance()
        assertFalse(manager.isInitialized)
        assertNull(manager.contextSyncTime)
        val error = assertThrows(IllegalStateException::class.java) { manager.setup() }
        assertEquals("Talvotix client was not initialized.", error.message)
        // The setter keeps the value although it throws; init hands it to the client.
        assertThrows(IllegalStateException::class.java) { manager.environment = Environment.STAGE }

        manager.init(app, "TestGame", "default_config.json")
        // The environment set before init is persisted once init creates the client.
        assertEquals("STAGE", prefs().getString("environment", null))

        // The second init is only logged; the missing file is never opened, so no load error is
        // logged.
        manager.init(app, "OtherGame", "missing.json")
        assertEquals(1, logCount("Talvotix sdk already initialized."))
        assertEquals(0, logCount("Can't load data from file: missing.json"))
        // Still the first client, with the first default config.
        assertNotNull(manager.provideCampaignFor("game_start"))
        manager.setup()
        assertTrue(waitFor { backend.calls("getContext").isNotEmpty() })
        // Still a single token request, and it carries the first game name.
        assertEquals("TestGame", backend.calls("getToken").single().params.getAsJsonObject("application").get("name").asString)
    }

    @Test
    fun aMissingDefaultConfigLeavesAWorkingClientWithoutDefaults() {
        val manager = started("missing.json")

        // The missing file is logged once, and the client still loads the remote config below.
        assertEquals(1, logCount("Can't load data from file: missing.json"))
        assertNull(manager.provideCampaignFor("game_start"))
        assertEquals("JWT token-1", backend.calls("getContext").single().auth)
    }

    @Test
    fun updateDropsASecondCallWhileLoadingAndResetAndForceUpdateFetchesANewToken() {
        val manager = started()
        backend.context = """{"campaigns": [], "context_built_at": 1700000100.0}"""

        manager.update()
        // The second update arrives while the first is still loading and is dropped, so there are
        // two context calls in total: one from setup and one from update.
        manager.update()
        assertTrue(waitFor { loaded == 2 })
        assertEquals(2, backend.calls("getContext").size)
        // The reloaded built time of 1700000100 s is stored as 1700000100000 ms.
        assertEquals(1700000100000L, manager.contextSyncTime?.remoteTimeMillis)

        // Fetches a new token before reloading, so the token count reaches 2 and the last context
        // call uses token-2.
        manager.resetAndForceUpdate()
        assertTrue(waitFor { loaded == 3 })
        assertEquals(2, backend.calls("getToken").size)
        assertEquals("JWT token-2", backend.calls("getContext").last().auth)
    }

    @Test
    fun resetWipesTheStoredState() {
        // reset needs a client, like setup.
        assertThrows(IllegalStateException::class.java) { TalvotixManager.getInstance().reset() }
        val manager = started()
        val storedContext = File(app.filesDir, "campaigns/context")
        // Waits until the context file is written; otherwise its absence after reset would prove
        // nothing.
        assertTrue(waitFor { storedContext.length() > 0 })
        // Snapshot of the call count, used to show that reset makes no network call.
        val calls = backend.calls.size

        manager.reset()

        assertFalse(storedContext.exists())
        assertFalse(prefs().contains("auth_token"))
        assertFalse(prefs().contains("client_id"))
        assertEquals(calls, backend.calls.size)
    }

    @Test
    fun environmentChangeIsStoredAndReloadsWithANewToken() {
        val manager = started()

        // A new environment is persisted and reloads the context with a freshly issued token.
        manager.environment = Environment.STAGE
        assertEquals("STAGE", prefs().getString("environment", null))
        assertTrue(waitFor { loaded == 2 })
        assertEquals("JWT token-2", backend.calls("getContext").last().auth)

        // The same value again, or null, starts nothing.
        manager.environment = Environment.STAGE
        manager.environment = null
        assertEquals("STAGE", prefs().getString("environment", null))
        // Two loads in total: one from setup and one from the first environment change.
        assertEquals(2, logCount("Start context loading."))
    }

    @Test
    fun identityAndAttributionReachTheBackend() {
        val manager = started()

        // A new adjustId resets the token; the next token request carries it as adId, and token-2
        // is saved.
        manager.adjustId = "adjust-1"
        assertTrue(waitFor { prefs().getString("auth_token", "") == "token-2" })
        assertEquals("adjust-1", backend.calls("getToken").last().params.get("adId").asString)
        val resets = logCount("Reset Token")
        // The same id again, an empty string and null each leave the token as it is.
        manager.adjustId = "adjust-1"
        manager.adjustId = ""
        manager.adjustId = null
        assertEquals(resets, logCount("Reset Token"))

        manager.firebaseAppInstanceId = "firebase-1"
        manager.setUserEmail("player@example.com")
        // Both setters lead to store calls, each under its own model, sent with the current
        // token-2.
        assertTrue(waitFor { backend.calls("store").map { it.params.get("model").asString }.containsAll(listOf("FirebaseMapping", "MailingListStatusesMapping")) })
        val firebase = backend.calls("store").single { it.params.get("model").asString == "FirebaseMapping" }
        assertEquals("firebase-1", firebase.params.getAsJsonArray("objects")[0].asJsonObject.get("app_instance_id").asString)
        assertEquals("token-2", firebase.auth)
        val mailing = backend.calls("store").single { it.params.get("model").asString == "MailingListStatusesMapping" }
        assertEquals("player@example.com", mailing.params.getAsJsonArray("objects")[0].asJsonObject.get("email").asString)

        // The media source values are sent as parameters of a fresh context request.
        manager.setMediaSource("network-1", "campaign-1", "group-1")
        assertTrue(waitFor { loaded == 2 })
        val context = backend.calls("getContext").last().params
        assertEquals("network-1", context.get("media_source").asString)
        assertEquals("campaign-1", context.get("acquisition_campaign_name").asString)
        assertEquals("group-1", context.get("acquisition_ad_group_name").asString)
    }

    @Test
    fun gdprGrantFetchesTheAdvertisingIdOnce() {
        val manager = started()
        // No advertising info is fetched before consent.
        assertEquals(0, logCount("Fetch Advertising Info"))

        manager.isGdprGranted = true
        // The grant is persisted at once, before the fetch finishes.
        assertTrue(prefs().getBoolean("gdpr_granted", false))
        // Under Robolectric the Google service is absent: the fetch fails and nothing changes.
        assertTrue(waitFor { logCount("Failed to fetch advertising info.") == 1 })
        manager.isGdprGranted = false
        manager.isGdprGranted = true
        // Toggling consent off and on does not fetch again, and the failed fetch requests no new
        // token.
        assertEquals(1, logCount("Fetch Advertising Info"))
        assertEquals(1, backend.calls("getToken").size)
    }
}
