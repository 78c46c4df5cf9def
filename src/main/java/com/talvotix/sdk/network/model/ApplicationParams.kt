/*
 * The application name and version sent inside getToken params.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

data class ApplicationParams(
    @SerializedName("name")
    val name: String,
    @SerializedName("version")
    val version: String
)
