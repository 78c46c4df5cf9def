/*
 * Gson request body carrying only the SDK version string.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

internal data class ReissueParams(
    @SerializedName("sdkVersion") val sdkVersion: String
)
