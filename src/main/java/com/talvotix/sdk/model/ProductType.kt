/*
 * Product kinds parsed from JSON, where Gson matches each constant by its annotated key, such as
 * external_product_id, not its own name.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

enum class ProductType {
    @SerializedName("consumable_product_id")
    CONSUMABLE,
    @SerializedName("non_consumable_product_id")
    NON_CONSUMABLE,
    @SerializedName("subscription_product_id")
    SUBSCRIPTION,
    @SerializedName("rewarded_product_id")
    REWARDED,
    @SerializedName("bonus_product_id")
    BONUS,
    @SerializedName("info_product_id")
    INFO,
    /**
     * The Kotlin name differs from the JSON key, so renaming the constant does not change parsing.
     */
    @SerializedName("external_product_id")
    EXTERNAL_LINK,
    @SerializedName("deeplink_product_id")
    DEEP_LINK,
    @SerializedName("cross_promo_product_id")
    CROSS_PROMO
}
