/*
 * Copies an SDK rewarded product's id, context map and count into a plugin data class without
 * converting any field.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.CampaignRewardedProduct

data class GDFRewardProduct(
        val productId: String,
        val productContext: Map<String, Any>,
        val count: Int
) {
    companion object{
        /**
         * The count is taken as is, with no range check.
         */
        fun from(product: CampaignRewardedProduct) : GDFRewardProduct {
            return GDFRewardProduct(
                productId = product.productId,
                productContext = product.productContext,
                count = product.count
            )
        }
    }
}
