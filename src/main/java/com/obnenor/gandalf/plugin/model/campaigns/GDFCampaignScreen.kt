/*
 * Flattens an SDK Creative into one screen description, choosing a ScreenType from the creative's
 * runtime subclass. Every branch serializes the creative's attributes to a JSON string with
 * getJsonString. Only image creatives fill in the URLs, close-button timeout and background. Other
 * creatives keep the defaults: empty strings, a timeout of 0, opacity 100 and no blur.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NoUiCreative
import com.obnenor.gandalf.plugin.getJsonString

data class GDFCampaignScreen(
        val type: ScreenType,
        val screenId: String = "",
        val attributes: String,
        val buttonCloseTimeout: Float = 0f,
        val portraitUrl: String = "",
        val landscapeUrl: String = "",
        val bgColor: String = "",
        val bgOpacity: Int = DEFAULT_BG_OPACITY,
        val bgBlurred: Boolean = false

) {
    companion object {

        /**
         * Serves as the constructor default and as the fallback when an image creative has no
         * background or no opacity.
         */
        private const val DEFAULT_BG_OPACITY = 100

        /**
         * The when tests the three subclasses in order. A creative matching none of them still
         * becomes a Creative screen, but without any image data.
         */
        fun from(creative: Creative) = when (creative) {
            is CustomCreative -> {
                GDFCampaignScreen(
                    type = ScreenType.Custom,
                    screenId = creative.screenId,
                    attributes = getJsonString(creative.attributes)
                )
            }
            is ImageCreative -> {
                // A null portrait or landscape becomes an empty string. A null background leaves
                // the color empty, the opacity at 100 and blur off.
                GDFCampaignScreen(
                    type = ScreenType.Creative,
                    attributes = getJsonString(creative.attributes),
                    buttonCloseTimeout = creative.showButtonTimeout,
                    portraitUrl = creative.portrait ?: "",
                    landscapeUrl = creative.landscape ?: "",
                    bgColor = creative.background?.color ?: "",
                    bgOpacity = creative.background?.opacity ?: DEFAULT_BG_OPACITY,
                    bgBlurred = creative.background?.isBlurred ?: false
                )
            }
            is NoUiCreative -> {
                GDFCampaignScreen(
                    type = ScreenType.NoUI,
                    attributes = getJsonString(creative.attributes)
                )
            }
            else -> {
                GDFCampaignScreen(
                    type = ScreenType.Creative,
                    attributes = getJsonString(creative.attributes)
                )
            }
        }
    }
}
