/*
 * Pairs a campaign with the source it was shown from and derives event data from both. The event
 * name is the source name, parameters are turned into strings, and three dash-joined keys combine
 * the campaign name or type with the source name and type.
 */
package com.talvotix.sdk.model

data class CampaignImpression(
    val campaign: Campaign,
    val source: ImpressionSource,
    val isDefaultCampaign: Boolean,
    private val params: Map<String, Any?>?
) {
    val eventName: String
        get() = source.name

    /**
     * Null params stay null, and each value becomes its toString, so a null value turns into the
     * text "null".
     */
    val eventParams: Map<String, String>?
        get() = params?.mapValues { entry -> entry.value.toString() }

    /**
     * Matching uses ==, so a null productId finds a nested campaign whose productId is null; no
     * list or no match gives null.
     */
    fun nestedCampaign(productId: String?): NestedCampaign? {
        return campaign.nestedCampaigns?.firstOrNull { it.productId == productId }
    }

    /**
     * Null unless the campaign implements ICampaignWithCreative and carries a creative.
     */
    val creativeId: String?
        get() = (campaign as? ICampaignWithCreative)?.creative?.creativeId

    val keyCampaignBySourceType: String
        get() = keyCampaignWithSourceType(campaignName = campaign.name, type = source.type)

    val keyCampaignBySource: String
        get() = keyCampaignWithSource(
            campaignName = campaign.name, source = source.name,
            type = source.type
        )

    val keyCampaignTypeBySourceType: String
        get() = keyCampaignTypeWithSourceType(campaignType = campaign.type, sourceType = source.type)
}

// Key helper functions
fun keyCampaignWithSourceType(campaignName: String, type: ImpressionSource.SourceType): String {
    return "$campaignName-${type.rawValue}"
}

fun keyCampaignWithSource(
    campaignName: String,
    source: String,
    type: ImpressionSource.SourceType
): String {
    return "$campaignName-$source-${type.rawValue}"
}

fun keyCampaignTypeWithSourceType(
    campaignType: CampaignType,
    sourceType: ImpressionSource.SourceType
): String {
    return "${campaignType.rawValue}-${sourceType.rawValue}"
}
