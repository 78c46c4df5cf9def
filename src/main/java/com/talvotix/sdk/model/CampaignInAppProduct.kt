/*
 * In-app campaign product whose optional product type decides whether it is consumable.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative

data class CampaignInAppProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    override val creative: CardCreative?,
    private val type: ProductType?
): CampaignProduct() {

    /**
     * Only NON_CONSUMABLE is non-consumable, so a null type counts as consumable.
     */
    val isConsumable: Boolean
        get() = type != ProductType.NON_CONSUMABLE
}
