/*
 * A JSON-RPC request envelope. version is serialized as jsonrpc with "2.0" as its default, and
 * params may be any object or null.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

class JSONRPCPayload(
    @SerializedName("id")
    val id: String,
    @SerializedName("method")
    val method: String,
    @SerializedName("params")
    val params: Any? = null,
    @SerializedName("jsonrpc")
    val version: String = "2.0"
)
