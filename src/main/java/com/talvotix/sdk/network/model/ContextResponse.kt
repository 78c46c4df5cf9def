/*
 * The parsed getContext reply. Its context starts as an empty CampaignsContext rather than null.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.CampaignsContext

internal class ContextResponse {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("result")
    var context = CampaignsContext()
}
