/*
 * Runs one full session cycle through the manager singleton while the activity was already started
 * and resumed before the SDK existed. The callbacks are registered between init and setup and
 * collect session numbers, foreground flags and the config-loaded signal into local lists that
 * waitFor polls. The order init, callbacks, setup lets the first session and the first foreground
 * event reach those lists. The test checks that a custom event carries the current session number
 * and id, that a pause longer than the context's session interval opens session 2, and that
 * isPortraitOrientation follows the configuration qualifiers.
 */
package com.talvotix.android.plugin

import androidx.fragment.app.FragmentActivity
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.android.plugin.callbacks.OnSessionChangeCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The session and foreground state are kept once per process (the lifecycle callbacks go to the
 * first Application the SDK sees), so this class asks for a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.talvotix.android.plugin.session"])
class SessionJobsTest {

    /**
     * Fake server that records every call by method name; its context string is returned as the
     * remote config, and it is closed after each test.
     */
    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    @Test
    fun sessionsFollowTheGameActivityThatWasUpBeforeTheSdk() {
        // The interval is in seconds, so 0.05 is 50 ms and the 200 ms sleep below exceeds it four
        // times over; the empty campaign list keeps the config trivial.
        backend.context = """{"campaigns": [], "limits": {"sessions_interval": 0.05}}"""
        // Unity's activity has started and resumed before the game creates the SDK.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val manager = TalvotixManager.getInstance()
        // Before init there is no client, so the session number throws instead of returning a
        // default.
        assertThrows(IllegalStateException::class.java) { manager.getSessionNumber() }
        assertFalse(manager.isPortraitOrientation)

        manager.init(RuntimeEnvironment.getApplication(), "TestGame", "default_config.json")
        // After init but before setup the counter is still 0; setup opens session 1.
        assertEquals(0, manager.getSessionNumber()) // counted from setup on
        val sessions = mutableListOf<Int>()
        val foreground = mutableListOf<Boolean>()
        var loaded = false
        manager.setSessionChangeCallback(object : OnSessionChangeCallback { override fun onChange(state: Int) { sessions += state } })
        manager.setForegroundStateChangeCallback(object : OnForegroundStateChangeCallback { override fun onChange(state: Boolean) { foreground += state } })
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback { override fun onLoaded() { loaded = true } })
        manager.setup()
        // Foreground true is reported even though the activity resumed before init.
        assertTrue(waitFor { loaded && sessions == listOf(1) && foreground == listOf(true) })
        assertEquals(1, manager.getSessionNumber())

        // A group size of 1 uploads the custom event at once instead of waiting for a full batch.
        manager.tweakAnalyticsConfig(1, 60)
        manager.trackCustomEvent("level_up", "{}")
        assertTrue(waitFor { backend.calls("store").any { it.params.get("model").asString == "SessionEvent" } })
        val models = backend.calls("store").map { it.params.get("model").asString }
        // The list of models is the failure message, so a missing AppLaunch shows what was stored
        // instead.
        assertTrue(models.toString(), "AppLaunch" in models)
        val event = backend.calls("store").first { it.params.get("model").asString == "SessionEvent" }
            .params.getAsJsonArray("objects")[0].asJsonObject
        assertEquals(1, event.get("sessionNumber").asInt)
        val sessionId = event.get("session_id").asString
        assertTrue(sessionId.isNotEmpty())

        // Background for longer than the context's sessions_interval (50 ms): a new session.
        activity.pause().stop()
        assertTrue(waitFor { foreground == listOf(true, false) })
        // Going to the background stores a StartEndSession record before the new session is
        // counted.
        assertTrue(waitFor { backend.calls("store").any { it.params.get("model").asString == "StartEndSession" } })
        Thread.sleep(200)
        activity.restart().resume()
        // Returning after more than 50 ms in the background counts session 2, so the session list
        // grows to 1 and 2.
        assertTrue(waitFor { foreground == listOf(true, false, true) && sessions == listOf(1, 2) })
        assertEquals(2, manager.getSessionNumber())

        // The "+port" and "+land" qualifiers change the running configuration, and the property
        // reads it on each access.
        RuntimeEnvironment.setQualifiers("+port")
        assertTrue(manager.isPortraitOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        assertFalse(manager.isPortraitOrientation)
    }
}
