/*
 * Turns LTO info into a plugin-side record, converting the campaign times from milliseconds to
 * seconds and converting the badge creative as well.
 */
package com.talvotix.android.plugin.model.lto

import com.talvotix.sdk.model.LtoInfo

data class GDFLtoInfo(
    val name: String,
    val spot: String,
    val startTimeSec: Long,
    val endTimeSec: Long,
    val badgeCreative: GDFLtoBadgeCreative
) {
    companion object {
        fun from(info: LtoInfo): GDFLtoInfo {
            // Long division by this factor truncates, so 1699999 ms becomes 1699 s.
            val conversionFactor = 1000
            return GDFLtoInfo(
                name = info.campaignName,
                spot = info.spot,
                startTimeSec = info.startTimeMillis / conversionFactor,
                endTimeSec = info.endTimeMillis / conversionFactor,
                badgeCreative = GDFLtoBadgeCreative.from(info.badgeCreative)
            )
        }
    }
}
