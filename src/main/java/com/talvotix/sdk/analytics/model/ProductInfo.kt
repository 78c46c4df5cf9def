/*
 * Immutable product record; price and currency are optional strings defaulting to null.
 */
package com.talvotix.sdk.analytics.model

data class ProductInfo(
    val productId: String,
    val price: String? = null,
    val currency: String? = null
)
