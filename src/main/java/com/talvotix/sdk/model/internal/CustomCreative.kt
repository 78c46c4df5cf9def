/*
 * Creative variant for screen and hardcoded types, whose creativeId is its screen id.
 */
package com.talvotix.sdk.model.internal

internal data class CustomCreative(
    val screenId: String,
    override val attributes: Map<String, Any?>
): Creative() {
    override val creativeId: String
        get() = screenId
}
