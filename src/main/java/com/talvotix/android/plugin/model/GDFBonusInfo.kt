/*
 * Gson reads one bonus from BonusName, Quantity, FinalBalance and Group keys. mapInfo copies it
 * into BonusInfo.
 */
package com.talvotix.android.plugin.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.BonusInfo

data class GDFBonusInfo(
    @SerializedName("BonusName") val name: String,
    @SerializedName("Quantity") val quantity: Int,
    @SerializedName("FinalBalance") val finalBalance: Int,
    @SerializedName("Group") val group: String?
) {

    fun mapInfo(): BonusInfo {
        return BonusInfo(name, quantity, finalBalance, group)
    }
}
