/*
 * Flattens every SDK campaign product kind into one data class, so consumers read a single shape
 * instead of checking subtypes. The class carries a numeric product type plus only the optional
 * fields each kind needs. from selects a branch by runtime type and stores the GDFProductType
 * value as an Int. It copies id and context unchanged and converts a creative only when one is
 * present, leaving cardCreative null otherwise.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.sdk.model.CampaignBonusProduct
import com.talvotix.sdk.model.CampaignCrossPromoProduct
import com.talvotix.sdk.model.CampaignDeepLinkProduct
import com.talvotix.sdk.model.CampaignExternalLinkProduct
import com.talvotix.sdk.model.CampaignInAppProduct
import com.talvotix.sdk.model.CampaignInfoProduct
import com.talvotix.sdk.model.CampaignProduct
import com.talvotix.sdk.model.CampaignRewardedProduct
import com.talvotix.sdk.model.CampaignSubscriptionProduct

/**
 * Fields after cardCreative have defaults, so kinds without counts, links or promo app details
 * leave count at 0 and those strings null. As a data class, equality and hashing compare all
 * fields, including the context map.
 */
data class GDFCampaignProduct(
    val productId: String,
    val productType: Int,
    val productContext: Map<String, Any>,
    val cardCreative: GDFCardCreative?,
    val count: Int = 0,
    val link: String? = null,
    val promoAppPackageName: String? = null,
    val promoAppUrl: String? = null
) {

    companion object {
        /**
         * The when has no else branch yet is used as a value, so the compiler requires every
         * CampaignProduct subtype to be covered. Adding a product kind to the SDK breaks this
         * build until a branch is added here.
         */
        fun from(product: CampaignProduct): GDFCampaignProduct {
            // In-app products pick Consumable or NonConsumable from isConsumable, and only
            // rewarded products pass count. External and deep link products both fill the same
            // link field, while cross promo fills the package name and promo URL.
            return when (product) {
                is CampaignInAppProduct -> GDFCampaignProduct(
                    product.productId,
                    (if (product.isConsumable) GDFProductType.Consumable else GDFProductType.NonConsumable).value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                )
                is CampaignRewardedProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.Rewarded.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                    product.count
                )
                is CampaignSubscriptionProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.Subscription.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                )
                is CampaignBonusProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.Bonus.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                )
                is CampaignInfoProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.Info.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                )
                is CampaignExternalLinkProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.ExternalLink.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                    link = product.link
                )
                is CampaignDeepLinkProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.DeepLink.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                    link = product.link
                )
                is CampaignCrossPromoProduct -> GDFCampaignProduct(
                    product.productId,
                    GDFProductType.CrossPromo.value,
                    product.productContext,
                    product.creative?.let { GDFCardCreative.from(it) },
                    promoAppPackageName = product.packageName,
                    promoAppUrl = product.promoUrl
                )
            }
        }

    }
}
