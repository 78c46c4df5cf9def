package com.talvotix.sdk.model

/**
 * Where a promo campaign leads: an app (PromoApp) or a link (PromoLink).
 */
sealed class PromoDestination
