/*
 * Creative variant with no fields of its own beyond attributes.
 */
package com.talvotix.sdk.model.internal

internal data class NoUiCreative(
    override val attributes: Map<String, Any>,
) : Creative()
