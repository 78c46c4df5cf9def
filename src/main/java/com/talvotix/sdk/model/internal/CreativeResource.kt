/*
 * Pairs a media URL with the kind of resource it points to.
 */
package com.talvotix.sdk.model.internal

data class CreativeResource(
    val type: CreativeResourceType,
    val url: String
)
