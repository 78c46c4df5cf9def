/*
 * Kinds of media a CreativeResource URL can point to.
 */
package com.talvotix.sdk.model.internal

enum class CreativeResourceType {
    IMAGE,
    LOTTIE,
    COMPRESSED_LOTTIE
}
