/*
 * Checks that events left in a legacy JSON file under filesDir are moved once into the tracker's
 * storage and then sent. The test writes a file holding one session event, one in-app event and
 * one click before an AnalyticsTracker is built. It then expects the file to be deleted and the
 * migrated flag to be set in GeneralStorage. After start(), each record must reach the backend's
 * store call exactly once under its own model name. A second tracker built after the flag is set
 * must leave a rewritten legacy file in place.
 */
package com.talvotix.sdk.analytics

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.model.config.Application
import com.talvotix.sdk.model.config.User
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.session.SessionCounter
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Events left in the legacy single-file AnalyticsStorage reach the per-type handlers once. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend()

    @After
    fun tearDown() {
        // Clears the IO scheduler handler installed by the test so it does not carry over into
        // other tests.
        RxJavaPlugins.reset()
        backend.close()
    }

    @Test
    fun legacyEventsAreHandedToTheirHandlersOnce() {
        // Makes work subscribed on Schedulers.io() run on the calling thread, so any IO-scheduled
        // migration step runs inline rather than on a pool thread.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val legacy = File(app.filesDir, "analytics/analytics_events")
        val legacyJson = """{
          "sessionEvents": {"SessionEvent": [{"event_name": "old_event", "session_id": "s-0", "timestamp": 1.0, "sessionNumber": 3}]},
          "inAppEvents": {"inApps": [{"campaignName": "old_offer", "product_id": "gems", "price": "1", "currency": "USD"}]},
          "campaignImpressions": {"Click": [{"campaignName": "old_click", "eventName": "shop"}]}
        }"""
        legacy.parentFile!!.mkdirs()
        legacy.writeText(legacyJson)
        val storage = GeneralStorage(app)
        val client = NetworkClient(OkHttpClient(), storage)
        val config = UserConfig(app, storage, Application(app, storage, "TestGame"), User("user-1", true), false)
        val auth = AuthorizationManager(client, storage, config, SessionCounter(storage))

        val tracker = AnalyticsTracker(app, client, auth, storage)
        waitFor { true }
        assertFalse(legacy.exists())
        assertTrue(storage.hasMigratedEventsStorage)
        tracker.start()

        // Gathers the objects of every store call whose model parameter equals the given name;
        // single() below then fails if a record was sent twice, not just if it is missing.
        fun sent(model: String) = backend.calls("store").filter { it.params.get("model").asString == model }
            .flatMap { it.params.getAsJsonArray("objects") }.map { it.asJsonObject }
        assertTrue(waitFor { sent("SessionEvent").isNotEmpty() && sent("inApps").isNotEmpty() && sent("Click").isNotEmpty() })
        assertEquals("old_event", sent("SessionEvent").single().get("event_name").asString)
        assertEquals("gems", sent("inApps").single().get("product_id").asString)
        assertEquals("old_click", sent("Click").single().get("campaignName").asString)

        // Once migrated, a legacy file is left alone.
        legacy.writeText(legacyJson)
        // A new tracker on the same storage, whose migrated flag is already true, so the rewritten
        // file must survive.
        AnalyticsTracker(app, client, auth, storage)
        waitFor { true }
        assertTrue(legacy.exists())
    }
}
