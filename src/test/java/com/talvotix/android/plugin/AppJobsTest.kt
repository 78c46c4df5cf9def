/*
 * Tests TalvotixManager's work on the app around the SDK: opening a campaign destination,
 * switching the app locale, reacting to a system locale change, and keeping the logging flag. Each
 * test gets a fresh TestBackend, whose constructor points the SDK at a local server. tearDown
 * restores the default locale and logging and shuts the server down. The calls made before init
 * show the manager without an application: nothing is opened, the locale is left alone, and
 * setting logging throws.
 */
package com.talvotix.android.plugin

import android.content.Intent
import android.net.Uri
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.utils.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * Created with each test instance, so the server property is set before any manager is built.
     */
    private val backend = TestBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Saved before any test changes it, so tearDown can restore it.
     */
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        // One test turns logging off; it is turned back on so later tests see log lines.
        Logger.isEnabled = true
        backend.close()
    }

    private fun talvotixLogs() = ShadowLog.getLogsForTag("[Talvotix]").map { it.msg }

    @Test
    fun openCampaignDestinationStartsAViewIntent() {
        val manager = TalvotixManager.getInstance()
        manager.openCampaignDestination("https://store.example/app")
        // Before init there is no application, so nothing is started.
        assertNull(shadowOf(app).nextStartedActivity)

        manager.init(app, "TestGame", "default_config.json")
        manager.openCampaignDestination("https://store.example/app")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://store.example/app"), intent.data)
        // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // With checkActivities on, the shadow refuses intents that no activity resolves, so the
        // market link is logged instead of opened.
        shadowOf(app).checkActivities(true)
        manager.openCampaignDestination("market://details?id=nothing")
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue("Can't resolve app to open promo link: market://details?id=nothing" in talvotixLogs())
    }

    @Test
    fun tweakCurrentLocaleSwitchesTheAppLanguageForTheNextToken() {
        val manager = TalvotixManager.getInstance()
        manager.tweakCurrentLocale("de-DE")
        // Before init the call leaves the default locale unchanged.
        assertEquals(locale, Locale.getDefault())

        manager.init(app, "TestGame", "default_config.json")
        manager.tweakCurrentLocale("de-DE")
        assertEquals(Locale.GERMANY, Locale.getDefault())
        assertEquals(Locale.GERMANY, app.resources.configuration.locales[0])

        // A client made afterwards (the next start of the game) asks for a token in that language.
        val next = TalvotixManager.getInstance()
        next.init(app, "TestGame", "default_config.json")
        next.setup()
        assertTrue(waitFor { backend.calls("getToken").isNotEmpty() })
        val segmentation = backend.calls("getToken").last().params.getAsJsonObject("segmentation")
        assertEquals("de-DE", segmentation.get("lang").asString)
    }

    @Test
    fun aSystemLocaleChangeDropsTheTokenSoTheNextOneCarriesTheNewLanguage() {
        val manager = TalvotixManager.getInstance()
        manager.init(app, "TestGame", "default_config.json")
        manager.setup()
        // The first token and context are fetched before the locale changes.
        assertTrue(waitFor { manager.contextSyncTime != null })

        // The qualifiers switch the resources to French, and the broadcast reports the system
        // change.
        RuntimeEnvironment.setQualifiers("fr-rFR")
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        manager.update()
        // A second getContext needs a new token, and that token request carries fr-FR.
        assertTrue(waitFor { backend.calls("getContext").size == 2 })
        assertEquals(2, backend.calls("getToken").size)
        assertEquals("fr-FR", backend.calls("getToken").last().params.getAsJsonObject("segmentation").get("lang").asString)
    }

    @Test
    fun loggingSetBeforeInitIsKeptForTheClient() {
        val manager = TalvotixManager.getInstance()
        // Before init, setting logging throws.
        assertThrows(IllegalStateException::class.java) { manager.isLoggingEnabled = false }
        manager.init(app, "TestGame", "default_config.json")
        ShadowLog.clear()
        manager.setup()
        manager.provideCampaignFor("game_start")
        // After init the flag reads false, and nothing is logged under the [Talvotix] tag.
        assertFalse(manager.isLoggingEnabled)
        assertEquals(emptyList<String>(), talvotixLogs())

        manager.isLoggingEnabled = true
        manager.provideCampaignFor("game_start")
        // With logging on, the campaign search logs this exact line.
        assertTrue("Search campaign for event: \"game_start\"" in talvotixLogs())
    }
}
