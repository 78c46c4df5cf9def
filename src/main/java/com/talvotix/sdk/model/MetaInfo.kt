/*
 * Holds optional presentation metadata that Gson reads from snake_case JSON keys. Every field is a
 * nullable var starting at null, so absent keys leave it null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.BannerPosition
import com.talvotix.sdk.model.internal.PromotedApplication

class MetaInfo {

    @SerializedName("banner_position")
    var bannerPosition: BannerPosition? = null

    @SerializedName("creative")
    var creative: CreativeModel? = null

    /**
     * The Kotlin name splash differs from its JSON key "splashscreen".
     */
    @SerializedName("splashscreen")
    var splash: SplashscreenModel? = null

    @SerializedName("promoted_application")
    var application: PromotedApplication? = null

    @SerializedName("promoted_link")
    var promotedLink: String? = null
}
