/*
 * Holds the fields every AdsImpressionData shares, plus a nullable revenue and precision for one
 * impression.
 */
package com.talvotix.sdk.analytics.model

data class ApplovinImpressionData(
    override val id: String,
    override val network: String,
    override val impressionId: String?,
    val revenue: Double?,
    val precision: String?,
) : AdsImpressionData
