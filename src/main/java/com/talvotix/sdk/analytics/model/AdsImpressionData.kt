package com.talvotix.sdk.analytics.model

/**
 * Ad impression data reported by an ad mediation; each mediation has its own implementation.
 */
interface AdsImpressionData {
    val id: String
    val network: String
    val impressionId: String?
}
