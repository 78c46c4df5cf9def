/*
 * Converts an SDK creative into one flat screen model, choosing the ScreenType from the creative's
 * runtime subtype. Only the fields that subtype carries are copied, and the rest keep their
 * constructor defaults. Creative attributes are stored as a JSON string built by getJsonString,
 * not as an object. Missing optional values become empty strings, opacity 100 and no blur.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.android.plugin.getJsonString
import com.talvotix.sdk.model.internal.BundleCreative
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.CustomCreative
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.NoUiCreative
import com.talvotix.sdk.model.internal.NotificationAlertCreative
import com.talvotix.sdk.model.internal.PlayableCreative
import com.talvotix.sdk.model.internal.SystemAlertCreative

/**
 * Fields a screen type does not use keep their defaults: for example, only Custom sets screenId,
 * and only Image sets landscapeUrl.
 */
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
         * Used both as the constructor default and as the fallback when a creative has no
         * background or no opacity.
         */
        private const val DEFAULT_BG_OPACITY = 100

        /**
         * The when is returned as a value and has no else branch, so the compiler requires it to
         * cover every Creative subtype. A new subtype will not compile until it gets a branch
         * here. For example, an ImageCreative with a null background and a null landscape yields
         * bgColor "", bgOpacity 100, bgBlurred false and landscapeUrl "". Bundle and Playable
         * creatives put their single url into portraitUrl and leave landscapeUrl empty.
         */
        fun from(creative: Creative): GDFCampaignScreen {
            return when (creative) {
                is CustomCreative -> GDFCampaignScreen(
                    type = ScreenType.Custom,
                    screenId = creative.screenId,
                    attributes = getJsonString(creative.attributes)
                )
                is ImageCreative -> GDFCampaignScreen(
                    type = ScreenType.Image,
                    attributes = getJsonString(creative.attributes),
                    buttonCloseTimeout = creative.showButtonTimeout.toFloat(),
                    portraitUrl = creative.portrait ?: "",
                    landscapeUrl = creative.landscape ?: "",
                    bgColor = creative.background?.color ?: "",
                    bgOpacity = creative.background?.opacity ?: DEFAULT_BG_OPACITY,
                    bgBlurred = creative.background?.isBlurred ?: false
                )
                is NoUiCreative -> GDFCampaignScreen(
                    type = ScreenType.NoUI,
                    attributes = getJsonString(creative.attributes)
                )
                is BundleCreative -> GDFCampaignScreen(
                    type = ScreenType.Bundle,
                    attributes = getJsonString(creative.attributes),
                    buttonCloseTimeout = creative.showButtonTimeout.toFloat(),
                    portraitUrl = creative.url,
                    bgColor = creative.background?.color ?: "",
                    bgOpacity = creative.background?.opacity ?: DEFAULT_BG_OPACITY,
                    bgBlurred = creative.background?.isBlurred ?: false
                )
                is NotificationAlertCreative -> GDFCampaignScreen(
                    type = ScreenType.NotificationAlert,
                    attributes = getJsonString(creative.attributes)
                )
                is PlayableCreative -> GDFCampaignScreen(
                    type = ScreenType.Playable,
                    attributes = getJsonString(creative.attributes),
                    buttonCloseTimeout = creative.showButtonTimeout.toFloat(),
                    portraitUrl = creative.url,
                    bgColor = creative.background?.color ?: "",
                    bgOpacity = creative.background?.opacity ?: DEFAULT_BG_OPACITY,
                    bgBlurred = creative.background?.isBlurred ?: false
                )
                is SystemAlertCreative -> GDFCampaignScreen(
                    type = ScreenType.SystemAlert,
                    attributes = getJsonString(creative.attributes)
                )
            }
        }
    }
}
