package com.talvotix.sdk.model

/**
 * A campaign that offers products built from its nested campaigns.
 */
interface ICampaignWithProducts {
    val products: List<CampaignProduct>
}
