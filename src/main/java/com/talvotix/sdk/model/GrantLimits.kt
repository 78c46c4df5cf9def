package com.talvotix.sdk.model

/**
 * Global, session and daily limits.
 */
internal data class GrantLimits(
    val global: Int?,
    val session: Int?,
    val daily: Int?,
)
