/*
 * Tests EventHandler directly, without the manager: a handler is built for one event class and
 * EventType, fed events through handleEvents, and observed through the fake backend's store calls
 * and the AnalyticsEventStorage queue for that type. The AuthorizationManager shares the
 * GeneralStorage that holds the token "tok", so token errors on store can reissue or replace it.
 * The tests cover batches of ten, a queue that survives a new handler, the 60 s sync interval, the
 * flush on going to the background, and resending after a failed upload.
 */
package com.talvotix.sdk.analytics

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.advance
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.analytics.events.CustomSessionEvent
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.analytics.events.SimpleAnalyticsEvent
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Analytics upload rules: batching, the persisted queue, retries and token errors on `store`. */
@RunWith(RobolectricTestRunner::class)
class EventHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend()
    private val storage = GeneralStorage(app)
    /**
     * The client reads the token from the same storage that setUp fills and that the authorization
     * manager updates.
     */
    private val client = NetworkClient(OkHttpClient(), storage)
    private lateinit var auth: AuthorizationManager

    @Before
    fun setUp() {
        // Background work runs in place; only the main looper's turns remain to be run.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val config = UserConfig(app, storage, Application(app, storage, "TestGame"), User("user-1", true), false)
        auth = AuthorizationManager(client, storage, config, SessionCounter(storage))
        // The first uploads send "tok", and the reissue request later receives it as "JWT tok".
        storage.authToken = "tok"
    }

    @After
    fun tearDown() {
        // Restores the default schedulers so the trampoline does not leak into other tests.
        RxJavaPlugins.reset()
        backend.close()
    }

    private fun <T : EventModel> handler(cls: Class<T>, type: EventType) =
        EventHandler(cls, app, client, auth, type).also { waitFor { true } }

    private fun session(name: String) = CustomSessionEvent(name, "s-1", null, subscriptionStatus = null,
        inAppStatus = null, mode = null, maxLevel = null, level = null, sessionNumber = 1)

    /**
     * Reads the persisted queue for session events; it is empty once a batch has been sent.
     */
    private fun stored() = AnalyticsEventStorage<CustomSessionEvent>(app, EventType.SESSION_EVENT)
        .loadEvents(CustomSessionEvent::class.java).map { it.eventName }

    /**
     * One event_name per uploaded object, or null for objects without one.
     */
    private fun sent(call: TestBackend.Call) = call.params.getAsJsonArray("objects").map {
        it.asJsonObject.get("event_name")?.asString
    }

    @Test
    fun batchesByGroupSizeAndKeepsTheQueueOverARestart() {
        val first = handler(CustomSessionEvent::class.java, EventType.SESSION_EVENT)
        first.start()
        // Nine events are below the group size of ten: they are persisted and nothing is sent.
        first.handleEvents((1..9).map { session("e$it") })
        waitFor { true }
        assertTrue(backend.calls("store").isEmpty())
        assertEquals(9, stored().size)

        // The tenth event completes the batch; all ten go in one call and the queue is cleared.
        first.handleEvents(listOf(session("e10")))
        assertTrue(waitFor { backend.calls("store").size == 1 && stored().isEmpty() })
        val batch = backend.calls("store").single()
        assertEquals("SessionEvent", batch.params.get("model").asString)
        assertEquals((1..10).map { "e$it" }, sent(batch))
        assertEquals("tok", batch.auth)

        first.handleEvents(listOf(session("late1"), session("late2")))
        assertTrue(waitFor { stored() == listOf("late1", "late2") })
        // The app restarts: the new handler reloads the queue and sends it as soon as it starts.
        val second = handler(CustomSessionEvent::class.java, EventType.SESSION_EVENT)
        // Building the second handler sends nothing; only start sends the reloaded queue.
        assertEquals(1, backend.calls("store").size)
        second.start()
        assertTrue(waitFor { backend.calls("store").size == 2 && stored().isEmpty() })
        assertEquals(listOf("late1", "late2"), sent(backend.calls("store")[1]))
    }

    @Test
    fun syncIntervalAndBackgroundSendWhatIsQueued() {
        val handler = handler(CustomSessionEvent::class.java, EventType.SESSION_EVENT)
        handler.start()
        handler.onForeground()
        handler.handleEvents(listOf(session("a")))
        // At 59 s the 60 s sync interval has not yet passed; 2 s more passes it and the single
        // event goes.
        advance(59_000)
        assertTrue(backend.calls("store").isEmpty())
        advance(2_000)
        assertTrue(waitFor { backend.calls("store").size == 1 })

        handler.handleEvents(listOf(session("b")))
        // Going to the background sends the queued event at once, without waiting for the
        // interval.
        handler.onBackground()
        assertTrue(waitFor { backend.calls("store").size == 2 })
        assertEquals(listOf("b"), sent(backend.calls("store")[1]))
    }

    @Test
    fun failedUploadsAreSentAgainAndTokenErrorsRenewTheToken() {
        val handler = handler(SimpleAnalyticsEvent::class.java, EventType.APP_LAUNCH)
        handler.start()
        val event = SimpleAnalyticsEvent("inactive", "never_purchased")
        // Error 1 fails the first upload once; the event stays queued and goes with the next one,
        // so the second call holds two objects.
        backend.errors["store"] = mutableListOf(1)
        handler.handleEvents(listOf(event))
        assertTrue(waitFor { backend.calls("store").size == 1 })
        handler.handleEvents(listOf(event))
        assertTrue(waitFor { backend.calls("store").size == 2 })
        assertEquals(2, backend.calls("store")[1].params.getAsJsonArray("objects").size())

        // Expired (3): the token is reissued and the batch goes again with the new one.
        backend.errors["store"] = mutableListOf(3)
        handler.handleEvents(listOf(event))
        assertTrue(waitFor { backend.calls("store").size == 4 })
        assertEquals("JWT tok", backend.calls("reissueToken").single().auth)
        // The failed call used "tok" and the retry used the reissued token-1.
        assertEquals(listOf("tok", "token-1"), backend.calls("store").drop(2).map { it.auth })

        // Revoked (5): the token is dropped and a fresh one is requested.
        backend.errors["store"] = mutableListOf(5)
        handler.handleEvents(listOf(event))
        assertTrue(waitFor { backend.calls("store").size == 6 })
        assertEquals(1, backend.calls("getToken").size)
        // Error 5 leads to a new token from getToken, and only the one new event is resent with
        // token-2.
        assertEquals(listOf("token-1", "token-2"), backend.calls("store").drop(4).map { it.auth })
        assertEquals(1, backend.calls("store")[5].params.getAsJsonArray("objects").size())
    }
}
