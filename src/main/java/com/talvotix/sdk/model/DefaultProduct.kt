/*
 * Fallback product read from JSON; productId must be present, while type may stay null and the
 * context empty.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

internal class DefaultProduct {
    @SerializedName("product_id")
    lateinit var productId: String

    @SerializedName("type")
    var type: ProductType? = null

    @SerializedName("product_context")
    var productContext: Map<String, Any> = emptyMap()
}
