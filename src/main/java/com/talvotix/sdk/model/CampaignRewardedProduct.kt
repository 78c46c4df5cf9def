/*
 * Campaign product variant that adds an integer count to the shared id, context map and optional
 * creative.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

data class CampaignRewardedProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    val count: Int
) : CampaignProduct()
