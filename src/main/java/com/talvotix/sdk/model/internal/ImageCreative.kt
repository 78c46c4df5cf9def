/*
 * Image creative data: optional portrait and landscape strings, nullable background, button
 * timeout and attributes.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CreativeBackground

internal data class ImageCreative(
    val portrait: String? = null,
    val landscape: String? = null,
    val background: CreativeBackground?,
    val showButtonTimeout: Int,
    override val attributes: Map<String, Any>,
) : Creative()
