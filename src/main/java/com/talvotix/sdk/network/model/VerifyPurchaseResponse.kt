/*
 * Gson purchase verification response holding an id and a result string.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

class VerifyPurchaseResponse {

        @SerializedName("id")
        var id: String? = null

        /**
         * The raw status string that getSuccess checks.
         */
        @SerializedName("result")
        var result: String? = null
}
