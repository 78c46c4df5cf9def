/*
 * Gson fills id from the JSON key field; reading it unset throws.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class ReferrerItem {
    @SerializedName("key")
    lateinit var id: String
}
