/*
 * Holds three optional strings, network, campaign and ad group, each defaulting to null.
 */
package com.talvotix.sdk.model.config

data class MediaSource(
    val network: String? = null,
    val campaign: String? = null,
    val adGroup: String? = null
)
