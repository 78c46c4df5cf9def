@file:JvmName("CampaignImpressionKt")

package com.obnenor.gandalf.model

/**
 * For example, campaign "sale" with rawValue "x" gives "sale-x".
 */
internal fun keyCampaignWithSourceType(campaignName: String, type: ImpressionSource.SourceType): String {
    return "$campaignName-${type.rawValue}"
}

internal fun keyCampaignWithSource(campaignName: String, source: String, type: ImpressionSource.SourceType): String {
    return "$campaignName-$source-${type.rawValue}"
}
