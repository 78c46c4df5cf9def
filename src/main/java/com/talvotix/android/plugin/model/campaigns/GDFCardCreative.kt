/*
 * Maps an SDK card creative onto a flat card model. The creative's text becomes labelText, its
 * resource is converted through GDFCreativeResource.from, and its attributes are turned into a
 * JSON string.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.android.plugin.model.lto.GDFCreativeResource
import com.talvotix.sdk.model.internal.CardCreative

data class GDFCardCreative(
    val title: String,
    val labelText: String,
    val resource: GDFCreativeResource,
    val actionButton: String,
    val closeButton: String,
    val attributes: String
) {

    companion object {

        fun from(creative: CardCreative): GDFCardCreative {
            // The arguments are positional, and the title, label and button fields are all
            // Strings, so the compiler would not catch two of them being swapped.
            return GDFCardCreative(
                creative.title,
                creative.text,
                GDFCreativeResource.from(creative.resource),
                creative.actionButton,
                creative.closeButton,
                getJsonString(creative.attributes)
            )
        }
    }
}
