/*
 * Gson model holding the cached LTO state list under "state".
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal data class LtoCacheModel(@SerializedName("state") val ltoState: List<LtoInfo> = listOf())
