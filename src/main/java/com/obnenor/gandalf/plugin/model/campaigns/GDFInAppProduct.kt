/*
 * Copies an SDK in-app product into a plugin data class, replacing the consumable flag with an
 * integer code taken from GDFProductType.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.CampaignInAppProduct

data class GDFInAppProduct(
        val productId: String,
        val productContext: Map<String, Any>,
        val productType: Int
) {

    companion object{
        fun from(product: CampaignInAppProduct): GDFInAppProduct {
            return GDFInAppProduct(
                    productId = product.productId,
                    productContext = product.productContext,
                    productType = if (product.isConsumable) {
                        GDFProductType.Consumable
                    } else {
                        GDFProductType.NonConsumable
                    }.value
            )
        }
    }

}
