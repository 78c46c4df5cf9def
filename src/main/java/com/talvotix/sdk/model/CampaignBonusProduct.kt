/*
 * Pairs a bonus product id and context with an optional card creative.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

data class CampaignBonusProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?
) : CampaignProduct()
