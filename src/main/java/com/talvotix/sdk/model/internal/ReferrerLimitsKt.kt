@file:JvmName("ReferrerLimitsKt")

package com.talvotix.sdk.model.internal

/**
 * A null id fails any non-empty includeIds and passes excludeIds.
 */
internal fun ReferrerLimits.isCorresponds(referrerId: String?): Boolean {
    val include = includeIds.isEmpty() || includeIds.contains(referrerId)
    val exclude = excludeIds.isEmpty() || !excludeIds.contains(referrerId)
    return include && exclude
}
