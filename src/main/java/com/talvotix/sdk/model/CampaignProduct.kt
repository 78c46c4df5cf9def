/*
 * Typed campaign products built from a parsed NestedCampaign. The companion factory picks a
 * subclass by the nested campaign's product type and passes along its id, its raw context map and
 * any card creative. It adds extra data only for some types: a count, a link, or an application id
 * and promo link. parsedContext later turns the untyped context map into a class the caller
 * chooses, through JsonFacade.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative
import com.talvotix.sdk.utils.JsonFacade

sealed class CampaignProduct {
    abstract val productId: String
    abstract val creative: CardCreative?
    abstract val productContext: Map<String, Any>

    /**
     * Delegates to JsonFacade.createFromMap with the raw map each call; the nullable result means
     * callers must handle a context that does not convert.
     */
    fun <T> parsedContext(classOfT: Class<T>): T? =
        JsonFacade.createFromMap(productContext, classOfT)

    companion object {
        // Returns null for any type without a branch here. Consumable and non-consumable both
        // become CampaignInAppProduct, which keeps the type so the two can still be told apart.
        internal fun createFromModel(campaign: NestedCampaign): CampaignProduct? {
            val creative = campaign.creativeModel?.getCardCreative()
            return when (campaign.type) {
                ProductType.CONSUMABLE -> CampaignInAppProduct(
                    campaign.productId, campaign.productContext, creative, campaign.type
                )
                ProductType.NON_CONSUMABLE -> CampaignInAppProduct(
                    campaign.productId, campaign.productContext, creative, campaign.type
                )
                ProductType.SUBSCRIPTION -> CampaignSubscriptionProduct(
                    campaign.productId, campaign.productContext, creative
                )
                ProductType.BONUS -> CampaignBonusProduct(
                    campaign.productId, campaign.productContext, creative
                )
                // A missing count is passed as 0.
                ProductType.REWARDED -> CampaignRewardedProduct(
                    campaign.productId, campaign.productContext, creative, campaign.count ?: 0
                )
                ProductType.INFO -> CampaignInfoProduct(
                    campaign.productId, campaign.productContext, creative
                )
                // A missing linkUrl becomes an empty string, so link products are still built
                // without a URL.
                ProductType.EXTERNAL_LINK -> CampaignExternalLinkProduct(
                    campaign.productId,
                    campaign.productContext,
                    creative,
                    campaign.linkUrl ?: ""
                )
                ProductType.DEEP_LINK -> CampaignDeepLinkProduct(
                    campaign.productId,
                    campaign.productContext,
                    creative,
                    campaign.linkUrl ?: ""
                )
                ProductType.CROSS_PROMO -> {
                    // Both values are required. Each elvis return makes the whole factory return
                    // null instead of building a cross-promo product without its application data.
                    val appId = campaign.application?.bundleId ?: return null
                    val appPromoLink = campaign.application?.rawPromoLink ?: return null
                    CampaignCrossPromoProduct(
                        campaign.productId,
                        campaign.productContext,
                        creative,
                        appId,
                        appPromoLink
                    )
                }
                else -> null
            }
        }
    }
}
