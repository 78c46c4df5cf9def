package com.talvotix.sdk.model

/**
 * Counters are kept overall, per session, per campaign type, and per campaign type within a
 * session; productId, parameters and creativeId may be null.
 */
data class Impression(
    val campaignName: String,
    val isDefaultConfig: Boolean,
    val impressionNumber: Int,                          // impression #
    val sessionImpressionNumber: Int,                   // impression # for this session only
    val campaignTypeImpressionNumber: Int,              // impression # for campaign type
    val campaignTypeSessionImpressionNumber: Int,       // impression # for campaign type (this session only)
    val eventName: String,
    val eventNumber: Int,
    val sessionEventNumber: Int,
    val sessionNumber: Int,
    val productId: String?,
    val parameters: Map<String, String>?,
    val creativeId: String?
)
