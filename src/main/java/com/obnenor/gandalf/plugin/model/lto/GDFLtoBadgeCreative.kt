/*
 * Flattens a BadgeCreative into a data class with only non-null fields, with its attributes
 * serialized to a JSON string.
 */
package com.obnenor.gandalf.plugin.model.lto

import com.obnenor.gandalf.model.internal.BadgeCreative
import com.obnenor.gandalf.plugin.getJsonString

internal data class GDFLtoBadgeCreative(
    val tag: String,
    val title: String,
    val labelText: String,
    val image: String,
    val placeholder: String,
    val hasTimer: Boolean,
    val lastMinutesTimer: Int,
    val attributes: String
) {

    companion object {
        /**
         * A null image or placeholder becomes an empty string, and a null lastMinutesTimer becomes
         * 0. hasTimer is copied unchanged, so a badge can report a timer with lastMinutesTimer 0.
         */
        fun from(creative: BadgeCreative): GDFLtoBadgeCreative {
            return GDFLtoBadgeCreative(
                tag = creative.tag,
                title = creative.title,
                labelText = creative.labelText,
                image = creative.image.orEmpty(),
                placeholder = creative.placeholder.orEmpty(),
                hasTimer = creative.hasTimer,
                lastMinutesTimer = creative.lastMinutesTimer ?: 0,
                attributes = getJsonString(creative.attributes)
            )
        }
    }
}
