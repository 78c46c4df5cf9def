package com.talvotix.android.plugin.model.lto

import com.talvotix.sdk.model.internal.CreativeResource

/**
 * Data class to wrap CreativeResource and values needed (type as Int instead of enum)
 */
data class GDFCreativeResource(
    val type: Int,
    val url: String
) {
    companion object {
        /**
         * The int type comes from both the resource type and its url, so it can be Bundle.
         */
        fun from(resource: CreativeResource): GDFCreativeResource {
            return GDFCreativeResource(
                GDFCreativeResourceType.from(resource).value,
                resource.url
            )
        }
    }
}
