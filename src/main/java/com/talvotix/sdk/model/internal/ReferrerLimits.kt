/*
 * Filters by referrer id, and an empty include or exclude set sets no limit.
 */
package com.talvotix.sdk.model.internal

data class ReferrerLimits(
        val includeIds: Set<String>,
        val excludeIds: Set<String>
)

internal fun ReferrerLimits.isCorresponds(referrerId: String?): Boolean {
    /**
     * A null referrerId fails here whenever includeIds is non-empty.
     */
    val include = includeIds.isEmpty() || includeIds.contains(referrerId)
    val exclude = excludeIds.isEmpty() || !excludeIds.contains(referrerId)
    return include && exclude
}
