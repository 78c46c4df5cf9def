/*
 * Converts a creative resource's type into a fixed integer code that is handed across the plugin
 * boundary. Compressed Lottie resources are split further by their URL.
 */
package com.talvotix.android.plugin.model.lto

import com.talvotix.sdk.model.internal.CreativeResource

enum class GDFCreativeResourceType(val value: Int) {
    Image(0), Bundle(1), Lottie(2), CompressedLottie(3);

    companion object {
        fun from(resource: CreativeResource): GDFCreativeResourceType {
            return when (resource.type) {
                com.talvotix.sdk.model.internal.CreativeResourceType.IMAGE -> {
                    Image
                }
                com.talvotix.sdk.model.internal.CreativeResourceType.LOTTIE -> {
                    Lottie
                }

                com.talvotix.sdk.model.internal.CreativeResourceType.COMPRESSED_LOTTIE -> {
                    // The suffix check ignores case, so a URL ending in ".BUNDLE" maps to Bundle
                    // (1), while one ending in ".zip" stays CompressedLottie (3).
                    if (resource.url.endsWith("bundle", ignoreCase = true)) Bundle
                    else CompressedLottie
                }
            }
        }
    }
}
