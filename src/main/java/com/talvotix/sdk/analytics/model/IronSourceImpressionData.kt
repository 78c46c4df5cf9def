/*
 * Holds the fields every AdsImpressionData shares plus nullable impression details, including ad
 * unit, auction and segment data, per-impression and lifetime revenue, and an encrypted CPM
 * string.
 */
package com.talvotix.sdk.analytics.model

data class IronSourceImpressionData(
    override val id: String,
    override val network: String,
    override val impressionId: String?,
    val adUnit: String?,
    val instanceName: String?,
    val revenue: Double?,
    val precision: String?,
    val ab: String?,
    val auctionId: String?,
    val segmentName: String?,
    val lifetimeRevenue: Double?,
    val encryptedCPM: String?,
) : AdsImpressionData
