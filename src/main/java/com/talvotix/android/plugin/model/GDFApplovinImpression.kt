/*
 * Gson fills this from impression JSON with capitalized keys. mapData copies the five fields into
 * the SDK's ApplovinImpressionData in constructor order.
 */
package com.talvotix.android.plugin.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.ApplovinImpressionData

data class GDFApplovinImpression(
    @SerializedName("UnitId") val id: String,
    @SerializedName("Network") val network: String,
    @SerializedName("ImpressionId") val impressionId: String?,
    @SerializedName("Revenue") val revenue: Double?,
    @SerializedName("Precision") val precision: String?
) {

    fun mapData(): ApplovinImpressionData {
        return ApplovinImpressionData(id, network, impressionId, revenue, precision)
    }
}
