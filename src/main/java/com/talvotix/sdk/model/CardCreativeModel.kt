/*
 * Gson-mapped pair of a creative type string and its card details.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

data class CardCreativeModel(
    @SerializedName("type")
    val type: String,
    @SerializedName("info")
    val info: CardCreativeInfo,
)
