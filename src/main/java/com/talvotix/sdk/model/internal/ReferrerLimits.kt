package com.talvotix.sdk.model.internal

/**
 * Empty sets place no limit on the referrer id.
 */
data class ReferrerLimits(
        val includeIds: Set<String>,
        val excludeIds: Set<String>
)
