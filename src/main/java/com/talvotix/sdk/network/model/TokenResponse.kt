/*
 * Gson response that reads the token from its "result" key.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

class TokenResponse {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("result")
    var token: String? = null
}
