/*
 * Campaign product variant that adds a single deep link string to the shared product fields.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

internal data class CampaignDeepLinkProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    val link: String,
): CampaignProduct()
