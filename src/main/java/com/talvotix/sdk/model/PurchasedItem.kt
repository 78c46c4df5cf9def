/*
 * Gson fills product from the JSON key field; reading it unset throws.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class PurchasedItem {
    @SerializedName("key")
    lateinit var product: String
}
