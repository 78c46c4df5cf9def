/*
 * Request model with no SerializedName, so Gson uses the property names.
 */
package com.talvotix.sdk.network.model

data class StoreParams(
    val model: String,
    val objects : List<Any>
)
