package com.talvotix.sdk.model

/**
 * Pair of clock readings.
 *
 * [localTimeMillis] – device clock time.
 * [remoteTimeMillis] – server clock time.
 */
data class ContextSyncTime(
    val localTimeMillis: Long,
    val remoteTimeMillis: Long,
)
