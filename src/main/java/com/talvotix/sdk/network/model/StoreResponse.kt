/*
 * Gson response whose "result" boolean fills success, otherwise left false.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

class StoreResponse {
    @SerializedName("id") var id : String? = null

    @SerializedName("result") var success: Boolean = false
}
