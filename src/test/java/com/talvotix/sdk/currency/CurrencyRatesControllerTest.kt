/*
 * Runs the currency exchanger against a local test backend. Each client runs initialSetup, fetches
 * the remote rates and can use what earlier clients cached. The first test's steps must stay in
 * order, since each new client's request depends on the rates and ETag left by the one before: a
 * first fetch, a 304 reuse, a changed body, then server errors. The second test covers a disabled
 * exchanger and a default rates file that is not among the assets.
 */
package com.talvotix.sdk.currency

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CurrencyRatesControllerTest {

    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    /**
     * Runs initialSetup right away, which starts the rates request that each test then waits on.
     */
    private fun client(config: TalvotixConfig = TalvotixConfig("TestGame", "default_config.json")) =
        Talvotix(RuntimeEnvironment.getApplication(), config).apply { initialSetup() }

    @Test
    fun exchangeUsesTheRemoteRatesAndKeepsThemForA304() {
        backend.rates = """{"EUR": "0.5", "bad": "abc", "zero": "0"}"""
        val first = client()
        // A rate of 0.5 turns 10 into 10 / 0.5 = 20. The check on "eur" below shows that the code
        // is matched without regard to case.
        assertTrue(waitFor { first.exchangeCurrency("EUR", 10.0) == 20.0 })
        assertEquals(20.0, first.exchangeCurrency("eur", 10.0))
        val request = backend.ratesRequests.single()
        assertEquals("", request["If-None-Match"])
        assertEquals("no-store", request["Cache-Control"])
        // An unknown code, a rate that is not a number and a zero rate each give null instead of
        // an amount.
        assertNull(first.exchangeCurrency("XYZ", 10.0))
        assertNull(first.exchangeCurrency("bad", 10.0))
        assertNull(first.exchangeCurrency("zero", 10.0))

        // Unchanged on the server: 304, and the cached rates answer.
        val second = client()
        assertTrue(waitFor { backend.ratesRequests.size == 2 })
        val etag = "\"${backend.rates.hashCode()}\""
        assertEquals(etag, backend.ratesRequests[1]["If-None-Match"])
        // The pause lets the 304 answer be handled first, so the check below shows that the 304
        // left the cached rates in place.
        Thread.sleep(300)
        assertTrue(waitFor { second.exchangeCurrency("EUR", 10.0) == 20.0 })

        // Changed on the server: the new rates replace the cached ones.
        backend.rates = """{"EUR": "0.25"}"""
        val third = client()
        assertTrue(waitFor { third.exchangeCurrency("EUR", 10.0) == 40.0 })
        assertEquals(etag, backend.ratesRequests[2]["If-None-Match"])

        // Server errors keep the cached rates and their ETag.
        backend.errors["rates"] = mutableListOf(500, 500)
        client()
        assertTrue(waitFor { backend.ratesRequests.size == 4 })
        Thread.sleep(300)
        val fifth = client()
        assertTrue(waitFor { backend.ratesRequests.size == 5 })
        assertEquals("\"${backend.rates.hashCode()}\"", backend.ratesRequests[4]["If-None-Match"])
        assertTrue(waitFor { fifth.exchangeCurrency("EUR", 10.0) == 40.0 })
    }

    @Test
    fun disabledExchangerAndMissingDefaultFile() {
        val disabled = client(TalvotixConfig("TestGame", "default_config.json", enableCurrencyExchange = false))
        ShadowLog.clear()
        assertNull(disabled.exchangeCurrency("EUR", 10.0))
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").any { it.msg == "Can't perform exchange for EUR. Currency exchanger was disabled." })

        // A default file that is not among the assets gives no rates; the remote ones still do.
        val sdk = client(TalvotixConfig("TestGame", "default_config.json", defaultCurrencyFile = "no_rates.json"))
        assertTrue(waitFor { sdk.exchangeCurrency("EUR", 1.0) == 2.0 })
        assertEquals(1, backend.ratesRequests.size)
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").any { it.msg == "Can't load data from file: no_rates.json" })
    }
}
