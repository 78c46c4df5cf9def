package com.talvotix.sdk.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CreativeBackground
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.RateReviewCampaign
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.NotificationAlertCreative
import com.talvotix.sdk.model.internal.SystemAlertCreative

internal fun SystemAlertCreative.getAlertInfo(): AlertInfo {
    return AlertInfo(
        this.title,
        this.message,
        this.closeBtn,
        this.actionBtn
    )
}

internal fun NotificationAlertCreative.getAlertInfo(): AlertInfo {
    return AlertInfo(
        this.title,
        this.message,
        this.closeBtn,
    )
}

/**
 * This lists the same campaign types as getShouldCloseOnCampaignClick. The two are kept separate,
 * so check both when changing either.
 */
internal fun isCancelable(campaign: Campaign) =
    campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign

internal fun getShouldCloseOnCampaignClick(campaign: Campaign) =
    campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign

/**
 * result is called only once the bitmap is ready. Nothing is called when the load fails.
 */
internal fun Context.loadImageResource(imageUrl: String, result: (Bitmap) -> Unit) {
    val req: RequestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
    Glide.with(this).asBitmap().load(imageUrl).apply(req).into(object : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            result(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {

        }
    })
}

private const val MAX_PERCENT = 100
private const val MAX_OPACITY = 255

internal fun ImageCreative.isFullscreen(): Boolean {
    // The creative is fullscreen when it has no background or its opacity is exactly 100.
    return this.background == null || this.background.opacity == MAX_PERCENT
}

internal fun CreativeBackground.getAlpha(): Int {
    // The multiplication comes first to keep precision. For example, opacity 50 gives 255 * 50 /
    // 100 = 127 under integer division.
    return MAX_OPACITY * this.opacity / MAX_PERCENT
}

internal fun CreativeBackground.getColorWithAlpha(): Int {
    // A null color falls back to black. A malformed color string makes Color.parseColor throw
    // IllegalArgumentException.
    return ColorUtils.setAlphaComponent(this.color?.let { Color.parseColor(it) } ?: Color.BLACK, this.getAlpha())
}
