// STAND-IN SERVER for local runs and tests: NOT the real Talvotix backend nor the real rates host.
// It plays both on 127.0.0.1:<port>: POST any path = the SDK's JSON-RPC 2.0 backend (getToken, reissueToken,
// getContext, store, verify_purchase); GET /media/remote-constant/currency-rates.json = the currency-rates file.
// Tokens live in memory only, so a restart revokes every token the SDK holds (it then fetches a new one).
// Usage: BackendStub <port> <context.json> <rates.json> <events.jsonl>
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID

const val RATES_PATH = "/media/remote-constant/currency-rates.json"

/** A JSON-RPC error reply: [code] goes to the client in {"error":{"code","message"}} with HTTP [status]. */
class RpcError(val code: Int, message: String, val status: Int = 400) : Exception(message)

class BackendStub(private val contextFile: File, private val ratesFile: File, private val eventsFile: File) {
    private val gson = Gson()

    /** Issued tokens and the client id each was issued for. */
    private val tokens = HashMap<String, String>()

    fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod == "GET") serveRates(exchange) else serveRpc(exchange)
        } finally {
            exchange.close()
        }
    }

    private fun serveRates(exchange: HttpExchange) {
        if (exchange.requestURI.path != RATES_PATH) return send(exchange, 404, null)
        val bytes = ratesFile.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) return send(exchange, 304, null)
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, 200, bytes)
    }

    private fun serveRpc(exchange: HttpExchange) {
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0") }
        var status = 200
        try {
            val request = try {
                JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            } catch (e: Exception) {
                throw RpcError(-32700, "Parse error")
            }
            reply.add("id", request.get("id"))
            val params = request.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            // getContext and reissueToken send "JWT <token>", store and verify_purchase the raw token.
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("JWT ")?.trim()
            reply.add("result", call(request.get("method")?.asString, params, token))
        } catch (e: RpcError) {
            status = e.status
            reply.add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) })
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, status, gson.toJson(reply).toByteArray())
    }

    private fun call(method: String?, params: JsonObject, token: String?): JsonElement = when (method) {
        "getToken" -> newToken(params.get("clientId")?.asString ?: throw RpcError(-32602, "clientId is missing"))
        "reissueToken" -> newToken(tokens.remove(knownToken(token))!!)
        "getContext" -> context(knownToken(token), params)
        "store" -> store(knownToken(token), params)
        // Billing stand-in: nothing is ever paid, so the SDK's success value "OK" never comes back.
        "verify_purchase" -> JsonPrimitive("UNPAID")
        else -> throw RpcError(-32601, "Method not found: $method")
    }

    private fun newToken(clientId: String): JsonElement {
        val token = UUID.randomUUID().toString()
        tokens[token] = clientId
        return JsonPrimitive(token)
    }

    /** An unknown or absent token is answered as revoked (code 5), which makes the SDK drop it and get a new one. */
    private fun knownToken(token: String?): String =
        token?.takeIf { it in tokens } ?: throw RpcError(5, "Token is revoked", 401)

    /** The context file, without the campaigns whose campaign_type the client lists as already used. */
    private fun context(token: String, params: JsonObject): JsonElement {
        val denied = params.get("denied_testing_campaign_types")?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()
        val context = JsonParser.parseString(contextFile.readText()).asJsonObject
        val campaigns = context.get("campaigns")?.asJsonArray ?: return context
        context.add("campaigns", JsonArray().apply {
            campaigns.filter { it.asJsonObject.get("campaign_type")?.asString !in denied }.forEach { add(it) }
        })
        println("getContext for ${tokens[token]}: ${context.getAsJsonArray("campaigns").size()} campaigns, denied $denied")
        return context
    }

    /** Appends one line {"model":..,"event":{..}} per received event to the events file. */
    private fun store(token: String, params: JsonObject): JsonElement {
        val model = params.get("model")?.asString ?: throw RpcError(-32602, "model is missing")
        val objects = params.get("objects")?.asJsonArray ?: throw RpcError(-32602, "objects is missing")
        eventsFile.absoluteFile.parentFile.mkdirs()
        eventsFile.appendText(objects.joinToString("") { event ->
            gson.toJson(JsonObject().apply { addProperty("model", model); add("event", event) }) + "\n"
        })
        println("store from ${tokens[token]}: ${objects.size()} $model event(s)")
        return JsonPrimitive(true)
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?) {
        exchange.sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
    }
}

fun main(args: Array<String>) {
    require(args.size == 4) { "Usage: BackendStub <port> <context.json> <rates.json> <events.jsonl>" }
    val stub = BackendStub(File(args[1]), File(args[2]), File(args[3]))
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", args[0].toInt()), 0)
    server.createContext("/") { stub.handle(it) }
    server.start()
    println("Backend stand-in on http://127.0.0.1:${args[0]} (rates at $RATES_PATH), events to ${args[3]}")
}
