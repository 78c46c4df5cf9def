/*
 * Turns a SplashscreenModel into the Splashscreen subclass that its type string selects. Missing
 * context numbers become 0.0, a missing forced flag becomes false, and missing attributes become
 * an empty map.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.SplashscreenModel

sealed class Splashscreen {
    abstract val attributes: Map<String, Any>

    internal companion object {
        // Returns null for any type other than loader, popup or no, so callers must handle that
        // case.
        internal fun createFromModel(model: SplashscreenModel): Splashscreen? {
            return when(model.type) {
                "loader" -> {
                    LoaderSplash(model.context?.minTime ?: 0.0, model.context?.maxTime ?: 0.0,
                                 model.attributes ?: mapOf())
                }
                "popup" -> {
                    PopupSplash(model.context?.time ?: 0.0, model.context?.timeout ?: 0.0,
                            model.context?.maxTime ?: 0.0, model.context?.isForced ?: false,
                            model.attributes ?: mapOf())
                }
                "no" -> {
                    NoSplash(model.context?.timeout ?: 0.0, model.attributes ?: mapOf())
                }
                else -> null
            }
        }
    }
}
