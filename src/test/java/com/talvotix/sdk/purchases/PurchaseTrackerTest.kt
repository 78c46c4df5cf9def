/*
 * Checks in one Robolectric run how PurchaseTracker handles verify_purchase against TestBackend. A
 * record stays in PurchasesStorage while the call fails with code 1. A newly built tracker sends
 * it again and then removes it. After code 3 the record is resent with a reissued token, and after
 * code 10 it is dropped without another send. All steps share one GeneralStorage, NetworkClient
 * and AuthorizationManager, and the backend's error list is set before each call, so the steps
 * must run in this order.
 */
package com.talvotix.sdk.purchases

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Purchase records for verify_purchase: queued, persisted, retried, dropped on code 10. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTrackerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend()

    @After
    fun tearDown() {
        // Removes the io scheduler override, so later tests get the real scheduler.
        RxJavaPlugins.reset()
        backend.close()
    }

    @Test
    fun recordsStayQueuedUntilTheServerAnswers() {
        // Runs io-scheduled Rx work on the calling thread, so tracker work finishes in order.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val storage = GeneralStorage(app)
        val client = NetworkClient(OkHttpClient(), storage)
        val config = UserConfig(app, storage, Application(app, storage, "TestGame"), User("user-1", true), false)
        val auth = AuthorizationManager(client, storage, config, SessionCounter(storage))
        storage.authToken = "tok"
        // Reads through a new PurchasesStorage, so it shows what is persisted rather than what a
        // tracker holds.
        fun saved() = PurchasesStorage(app).loadRecords().map { it.productId }
        // Each call builds a fresh tracker, which stands for an app start.
        fun tracker() = PurchaseTracker(app, client, auth).also { waitFor { true } }

        backend.errors["verify_purchase"] = mutableListOf(1)
        tracker().validatePurchase(PurchaseRecord("gems", false, "tx-1", "pt-1"))
        assertTrue(waitFor { backend.calls("verify_purchase").size == 1 })
        assertEquals(listOf("gems"), saved())
        val params = backend.calls("verify_purchase").single().params
        // The four record fields go out under these parameter names, with is_subscription sent as
        // the string "false".
        assertEquals(listOf("gems", "false", "tx-1", "pt-1"),
            listOf("object_id", "is_subscription", "transaction_id", "purchase_token").map { params.get(it).asString })
        assertEquals("tok", backend.calls("verify_purchase").single().auth)

        // The app restarts: the stored record goes again and is removed once answered.
        val tracker = tracker()
        assertTrue(waitFor { backend.calls("verify_purchase").size == 2 && saved().isEmpty() })

        // Expired token (3): reissued, then sent again.
        backend.errors["verify_purchase"] = mutableListOf(3)
        tracker.validatePurchase(PurchaseRecord("vip", true, "tx-2", "pt-2"))
        assertTrue(waitFor { backend.calls("verify_purchase").size == 4 && saved().isEmpty() })
        // The fourth call is the retry after code 3, and it carries the reissued token instead of
        // "tok".
        assertEquals("token-1", backend.calls("verify_purchase")[3].auth)

        // Code 10: the app is not supported, the record is dropped for good.
        backend.errors["verify_purchase"] = mutableListOf(10)
        tracker.validatePurchase(PurchaseRecord("coins", false, "tx-3", "pt-3"))
        assertTrue(waitFor { backend.calls("verify_purchase").size == 5 })
        // After backgrounding, the count stays at 5 and nothing is stored, so the code-10 record
        // was not kept for a retry.
        tracker.onBackground()
        waitFor { true }
        assertEquals(5, backend.calls("verify_purchase").size)
        assertTrue(saved().isEmpty())
    }
}
