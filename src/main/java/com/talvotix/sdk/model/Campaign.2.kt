package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative
import com.talvotix.sdk.model.internal.CreativeResource
import com.talvotix.sdk.model.internal.CreativeResourceType

/**
 * Null text fields become empty strings and null attributes an empty map, so the card never holds
 * null.
 */
internal fun CardCreativeModel.getCardCreative() = CardCreative(
    title = info.title ?: "",
    text = info.text ?: "",
    resource = info.getResource(),
    actionBtn = info.actionBtn ?: "",
    closeBtn = info.closeBtn ?: "",
    attributes = info.attributes ?: emptyMap()
)

/**
 * Priority is plain Lottie, then compressed Lottie, then image; with no image URL the resource
 * gets an empty string.
 */
private fun CardCreativeInfo.getResource() = when {
    lottieUrl != null -> CreativeResource(CreativeResourceType.LOTTIE, lottieUrl!!)
    compressedLottieUrl != null -> CreativeResource(CreativeResourceType.COMPRESSED_LOTTIE, compressedLottieUrl!!)
    else -> CreativeResource(CreativeResourceType.IMAGE, imageUrl ?: "")
}
