/*
 * Flattens the two SDK promo destination kinds into one data class with a type tag, a value string
 * and an optional package name.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoDestination
import com.talvotix.sdk.model.PromoLink

data class GDFPromoDestination(
    val type: GDFDestinationType,
    val value: String,
    val packageName: String?
) {
    companion object {
        fun from(destination: PromoDestination): GDFPromoDestination {
            // The when has no else branch, so a new PromoDestination subtype will not compile here
            // until a case is added. An app keeps its promoUrl and packageName, while a link keeps
            // its url and gets a null packageName.
            return when (destination) {
                is PromoApp -> GDFPromoDestination(
                    type = GDFDestinationType.Application,
                    value = destination.promoUrl,
                    packageName = destination.packageName
                )
                is PromoLink -> GDFPromoDestination(
                    type = GDFDestinationType.Link,
                    value = destination.url,
                    packageName = null
                )
            }
        }
    }
}
