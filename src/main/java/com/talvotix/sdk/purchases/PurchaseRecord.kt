/*
 * Serialized shape of one purchase sent for validation, mapping each property to its JSON field
 * name.
 */
package com.talvotix.sdk.purchases

import com.google.gson.annotations.SerializedName

data class PurchaseRecord(
    @SerializedName("object_id") val productId: String,
    @SerializedName("is_subscription") val isSubscription: Boolean,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("purchase_token") val purchaseToken: String
)
