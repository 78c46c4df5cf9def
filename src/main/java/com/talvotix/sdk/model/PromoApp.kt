/*
 * App destination holding a package name, mediation settings and promo URL.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.config.MediationModel

internal data class PromoApp(
    val packageName: String,
    val mediation: MediationModel,
    val promoUrl: String
) : PromoDestination()
