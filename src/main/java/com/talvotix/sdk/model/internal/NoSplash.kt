/*
 * Splashscreen variant carrying only a timeout and its attributes map.
 */
package com.talvotix.sdk.model.internal

internal data class NoSplash(val timeout: Double, override val attributes: Map<String, Any>) : Splashscreen()
