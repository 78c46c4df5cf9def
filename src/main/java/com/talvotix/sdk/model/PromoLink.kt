/*
 * Destination consisting of only a URL, with data-class equality.
 */
package com.talvotix.sdk.model

internal data class PromoLink(val url: String) : PromoDestination()
