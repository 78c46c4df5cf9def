/*
 * Builds a flat copy of a badge creative in which every field is non-null and made of plain
 * values. The nested resource goes through GDFCreativeResource.from, and the attributes are turned
 * into one string by getJsonString.
 */
package com.talvotix.android.plugin.model.lto

import com.talvotix.android.plugin.getJsonString
import com.talvotix.sdk.model.internal.BadgeCreative

data class GDFLtoBadgeCreative(
    val tag: String,
    val title: String,
    val labelText: String,
    val resource: GDFCreativeResource,
    val placeholder: String,
    val hasTimer: Boolean,
    val lastMinutesTimer: Int,
    val attributes: String
) {
    companion object {
        /**
         * Missing optional values get defaults: a null placeholder becomes an empty string and a
         * null lastMinutesTimer becomes 0, so consumers can't tell "absent" from those values.
         */
        fun from(creative: BadgeCreative): GDFLtoBadgeCreative {
            return GDFLtoBadgeCreative(
                tag = creative.tag,
                title = creative.title,
                labelText = creative.labelText,
                resource = GDFCreativeResource.from(creative.resource),
                placeholder = creative.placeholder ?: "",
                hasTimer = creative.hasTimer,
                lastMinutesTimer = creative.lastMinutesTimer ?: 0,
                attributes = getJsonString(creative.attributes)
            )
        }
    }
}
