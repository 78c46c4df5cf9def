/*
 * Gson token request body that nests ApplicationParams, DeviceParams and SegmentationParams beside
 * the client and SDK fields.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * adjustId is sent under the key "adId" and advertisingId under "gps_adid". Gson leaves null
 * fields out by default, so isGeoIP is sent only when set.
 */
data class TokenParams(

        @SerializedName("clientId")
        val clientId: String,
        @SerializedName("application")
        val application: ApplicationParams,
        @SerializedName("device")
        val device: DeviceParams,
        @SerializedName("segmentation")
        val segmentation: SegmentationParams,
        @SerializedName("isGeoIP")
        val isGeoIP: Boolean? = null,
        @SerializedName("sdkVersion")
        val sdkVersion: String,
        @SerializedName("adId")
        val adjustId: String?,
        @SerializedName("gps_adid")
        val advertisingId: String?
)
