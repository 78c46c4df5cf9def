/*
 * Holds the campaign context that Gson reads from the server: campaign models, defaults, features,
 * limits, tracked app ids and content groups. parsedCampaigns turns the raw models into Campaign
 * objects for one user.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.features.model.FeatureConfig

internal class CampaignsContext {
    @SerializedName("campaigns")
    var campaignModels: List<CampaignModel>? = null
    @SerializedName("context_built_at")
    var contextBuildTime = 0.0
    @SerializedName("default_content")
    var defaultContent: List<DefaultContentItem>? = null
    @SerializedName("product_ids")
    var defaultProducts: List<DefaultProduct>? = null
    @SerializedName("app_features")
    var features: Map<String, FeatureConfig>? = null
    @SerializedName("limits")
    var limits: Limits? = null
    @SerializedName("tracked_app_ids")
    var trackedAppIds: Set<String>? = null
    @SerializedName("content")
    var content: Map<String, ContentGroup> = emptyMap()

    /**
     * Returns null when no campaigns were parsed. Otherwise it returns one Campaign per model, in
     * list order, each created with the given userId.
     */
    fun parsedCampaigns(userId: String): List<Campaign>? = campaignModels?.map {
        Campaign.createFrom(
            model = it,
            userId = userId
        )
    }
}
