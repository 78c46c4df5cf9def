package com.talvotix.sdk.model

/**
 * Global, session and daily limits.
 */
data class GrantLimits(
    val global: Int?,
    val session: Int?,
    val daily: Int?,
)
