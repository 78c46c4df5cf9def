package com.talvotix

import com.google.gson.Gson
import com.talvotix.android.plugin.OnConfigLoadedCallback
import com.talvotix.android.plugin.TalvotixManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The campaigns backend for tests: a local server answering the SDK's JSON-RPC calls and the
 * currency-rates file. Tests set what it answers and read what it received.
 */
class TestBackend : AutoCloseable {

    class Call(val method: String, val params: JsonObject, val auth: String?)

    val calls = CopyOnWriteArrayList<Call>()
    /** The headers of each GET of the rates file; an If-None-Match equal to the rates' ETag gets 304. */
    val ratesRequests = CopyOnWriteArrayList<Headers>()
    var context: String = "{\"campaigns\": []}"
    var rates: String = "{\"EUR\": \"0.5\"}"
    /** Answers for each method (or "rates") in turn; one with none left gets the normal answer. */
    val errors = mutableMapOf<String, MutableList<Int>>()
    var purchaseResult = "OK"
    private var tokens = 0

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "GET") {
                    val etag = "\"${rates.hashCode()}\""
                    ratesRequests += request.headers
                    errors["rates"]?.removeFirstOrNull()?.let { return MockResponse().setResponseCode(it) }
                    if (request.getHeader("If-None-Match") == etag) return MockResponse().setResponseCode(304)
                    return MockResponse().setBody(rates).setHeader("ETag", etag)
                }
                val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                val method = body.get("method").asString
                calls += Call(method, body.getAsJsonObject("params") ?: JsonObject(), request.getHeader("Authorization"))
                errors[method]?.removeFirstOrNull()?.let {
                    return MockResponse().setResponseCode(400).setBody("{\"error\": {\"code\": $it, \"message\": \"error $it\"}}")
                }
                val result = when (method) {
                    "getToken", "reissueToken" -> "\"token-${++tokens}\""
                    "getContext" -> context
                    "store" -> "true"
                    "verify_purchase" -> Gson().toJson(purchaseResult)
                    else -> "null"
                }
                return MockResponse().setBody("{\"jsonrpc\": \"2.0\", \"id\": \"1\", \"result\": $result}")
            }
        }
        start()
    }

    init {
        System.setProperty("talvotix.server", server.url("/").toString().trimEnd('/'))
    }

    fun calls(method: String) = calls.filter { it.method == method }

    /** init and setup as Unity calls them, then waits until the remote config has loaded. */
    fun start(manager: TalvotixManager = TalvotixManager.getInstance()): TalvotixManager {
        manager.init(RuntimeEnvironment.getApplication(), "TestGame", "default_config.json")
        var loaded = false
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback { override fun onLoaded() { loaded = true } })
        manager.setup()
        check(waitFor { loaded }) { "The remote config was not loaded." }
        return manager
    }

    override fun close() {
        System.clearProperty("talvotix.server")
        server.shutdown()
    }

    companion object {
        /** Runs the main looper, as the app would, until the condition holds or 10 s have passed. */
        fun waitFor(condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                if (condition()) return true
                Thread.sleep(20)
            }
            return false
        }

        /** Lets the app run for the given time on the main looper's clock. */
        fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
    }
}
