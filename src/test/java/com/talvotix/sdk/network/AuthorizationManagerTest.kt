/*
 * Tests token fetch, reissue and recovery against the test backend. The backend numbers its tokens
 * token-1, token-2 and so on, counting getToken and reissueToken together. The client is never set
 * up, so every token request comes from the tests' own fetches. fetch() turns the callback into a
 * blocking call that returns the Result.
 */
package com.talvotix.sdk.network

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.core.GeneralStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthorizationManagerTest {

    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val client = Talvotix(app, TalvotixConfig("TestGame", "default_config.json"))
    private val auth = client.authManager
    /**
     * Read only to check the stored token after a failed fetch.
     */
    private val storage = GeneralStorage(app)

    @After
    fun tearDown() = backend.close()

    private fun fetch(): Result<String> {
        var result: Result<String>? = null
        auth.fetchAuthorizationToken { result = it }
        assertTrue(waitFor { result != null })
        return result!!
    }

    @Test
    fun reissueSendsTheOldTokenAndARefusalFallsBackToAFreshToken() {
        assertEquals("token-1", fetch().getOrNull())
        // Marking the current token makes the next fetch call reissueToken, with the old token in
        // the JWT header, instead of getToken.
        auth.markTokenForReissue("token-1")
        assertEquals("token-2", fetch().getOrNull())
        val reissue = backend.calls("reissueToken").single()
        assertEquals("JWT token-1", reissue.auth)
        assertEquals("3.4.9", reissue.params.get("sdkVersion").asString)

        // Expired (3) or revoked (5) on reissue: the token is dropped and a new one requested.
        backend.errors["reissueToken"] = mutableListOf(3)
        auth.markTokenForReissue("token-2")
        assertEquals("token-3", fetch().getOrNull())
        backend.errors["reissueToken"] = mutableListOf(5)
        auth.markTokenForReissue("token-3")
        assertEquals("token-4", fetch().getOrNull())
        // getToken ran for token-1, token-3 and token-4; token-2 came from the reissue.
        assertEquals(3, backend.calls("getToken").size)

        // A token that is no longer the stored one does not trigger a reissue.
        auth.markTokenForReissue("token-1")
        assertEquals("token-4", fetch().getOrNull())
        // There are three reissues, one per mark of the then-current token; the stale mark adds
        // none.
        assertEquals(3, backend.calls("reissueToken").size)
    }

    @Test
    fun anExpiredErrorOnGetTokenFailsAfterTheRetriesAndReleasesTheState() {
        backend.errors["getToken"] = mutableListOf(3, 3, 3, 3)

        val failure = fetch()
        assertTrue(failure.isFailure)
        assertTrue(failure.exceptionOrNull()!!.message!!.contains("\"method\":\"getToken\""))
        // There are four attempts, all refused as expired, and the stored token is left empty.
        assertEquals(4, backend.calls("getToken").size)
        assertEquals("", storage.authToken)

        // The state was released, so a later fetch starts over and succeeds.
        assertEquals("token-1", fetch().getOrNull())
    }

    @Test
    fun aRefusedReissueReleasesTheStateWhenTheTokenChangedMeanwhile() {
        assertEquals("token-1", fetch().getOrNull())
        backend.errors["reissueToken"] = mutableListOf(5)
        auth.markTokenForReissue("token-1")
        var queued: Result<String>? = null
        // The reissue is sent; its answer waits for the main looper.
        auth.fetchAuthorizationToken { queued = it }
        // Drops the stored token; its own fetch queues behind the running reissue.
        client.adjustId = "adjust-1"

        assertTrue(waitFor { queued != null })
        assertTrue(queued!!.isFailure)
        assertEquals("token-2", fetch().getOrNull())
        // The fresh token's request carries the new adjust id that dropped the old token.
        assertEquals("adjust-1", backend.calls("getToken").last().params.get("adId").asString)
    }
}
