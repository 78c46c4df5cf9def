/*
 * A JSON-RPC error reply: the request id and its error.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

class ErrorResponse {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("error")
    var error: Error? = null
}
