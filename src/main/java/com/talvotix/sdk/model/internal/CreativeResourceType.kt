package com.talvotix.sdk.model.internal

/**
 * Reordering constants changes their ordinal values.
 */
internal enum class CreativeResourceType {
    IMAGE,
    LOTTIE,
    COMPRESSED_LOTTIE
}
