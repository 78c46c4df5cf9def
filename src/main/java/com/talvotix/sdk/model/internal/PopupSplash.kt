/*
 * Splashscreen variant with time, timeout, maximum waiting time, forced flag, attributes.
 */
package com.talvotix.sdk.model.internal

internal data class PopupSplash(
    val time: Double,
    val timeout: Double,
    val maxWaitingTime: Double,
    val isForced: Boolean,
    override val attributes: Map<String, Any>,
) : Splashscreen()
