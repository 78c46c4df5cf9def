/*
 * Playable creative: a required url string, nullable background, button timeout and attributes.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CreativeBackground

internal data class PlayableCreative(
    val url: String,
    val background: CreativeBackground?,
    val showButtonTimeout: Int,
    override val attributes: Map<String, Any>,
) : Creative()
