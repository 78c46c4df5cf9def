/*
 * Gson segmentation block that TokenParams nests under its "segmentation" key.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * Launch time is sent twice, as the launchDate string and the launchAt number.
 */
data class SegmentationParams(
    @SerializedName("lang") val lang: String,
    @SerializedName("country") val country: String,
    @SerializedName("launchDate") val launchDate: String,
    @SerializedName("launchAt") val launchAt: Long,
    @SerializedName("newUser") val newUser: Boolean,
    @SerializedName("orientation") val orientation: String
)
