/*
 * Pairs a product with an optional transaction id, null by default.
 */
package com.talvotix.sdk.analytics.model

data class PurchaseInfo(
    val product: ProductInfo,
    val transactionId: String? = null
)
