/*
 * Holds a promoted app's details as read by Gson. Each field is optional and stays null when its
 * JSON key is missing.
 */
package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

data class PromotedApplication(
        @SerializedName("bundle_id")     val bundleId: String? = null,
        @SerializedName("store_link")    val storeLink: String? = null,
        @SerializedName("mediation_model") val mediationModel: String? = null,
        @SerializedName("raw_promo_link") val rawPromoLink: String? = null
)
