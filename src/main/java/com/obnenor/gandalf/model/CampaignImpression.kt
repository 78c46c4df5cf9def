/*
 * Pairs a campaign with the ImpressionSource that showed it. It derives the event name,
 * string-valued event params and the string keys built from the campaign name and source.
 */
package com.obnenor.gandalf.model

internal data class CampaignImpression(
    val campaign: Campaign,
    val source: ImpressionSource,
    val isDefaultCampaign: Boolean,
    private val params: Map<String, Any>?
){

    val eventName: String
        get() {
            return source.name
        }

    /**
     * Each value is converted with toString. The result is null when params is null.
     */
    val eventParams: Map<String, String>? get() = params?.mapValues { it.value.toString() }

    /**
     * With campaign name "promo" and source type rawValue "t", the key is "promo-t".
     */
    val keyCampaignBySourceType get() = keyCampaignWithSourceType(campaign.name, source.type)

    /**
     * With the same campaign and source name "home", the key is "promo-home-t".
     */
    val keyCampaignBySource get() = keyCampaignWithSource(campaign.name, source.name, source.type)

    fun childCampaign(id: String?): ChildCampaign? {
        // Returns the first child whose id matches, or null when there are no children or none
        // match.
        return campaign.childCampaigns?.firstOrNull{ it.id == id }
    }
}

internal fun keyCampaignWithSourceType(campaignName: String, type: ImpressionSource.SourceType): String {
    return "$campaignName-${type.rawValue}"
}

internal fun keyCampaignWithSource(campaignName: String, source: String, type: ImpressionSource.SourceType): String {
    return "$campaignName-$source-${type.rawValue}"
}
