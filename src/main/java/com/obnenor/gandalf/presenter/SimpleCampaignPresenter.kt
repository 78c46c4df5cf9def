/*
 * Holds extension helpers for presenting simple campaigns: alert data built from creatives,
 * campaign-type checks for cancel and close behavior, bitmap loading through Glide with a
 * callback, and opacity math for creative backgrounds.
 */
package com.obnenor.gandalf.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

internal val SystemAlertCreative.alertInfo: AlertInfo
    get() = AlertInfo(title, message, closeBtn, actionBtn)

internal val NotificationAlertCreative.alertInfo: AlertInfo
    get() = AlertInfo(title, message, closeBtn)

/**
 * Only PromoCampaign and NotificationCampaign are cancelable; every other campaign type returns
 * false.
 */
internal fun Campaign.isCancelable(): Boolean {
    return this is PromoCampaign || this is NotificationCampaign
}

internal val Campaign.shouldCloseOnCampaignClick: Boolean
    get() = this is PromoCampaign || this is NotificationCampaign

/**
 * The callback runs only when the bitmap is ready. A failed load never invokes it, and clearing
 * the target does nothing.
 */
internal fun Context.loadImageResource(imageUrl: String, result: (Bitmap) -> Unit) {
    Glide.with(this)
        .asBitmap()
        .load(imageUrl)
        .apply(
            RequestOptions.diskCacheStrategyOf(
                DiskCacheStrategy.ALL))
        .into(object : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                result.invoke(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
}

/**
 * A creative with no background, or with a fully opaque one (opacity 100), counts as fullscreen.
 */
internal val ImageCreative.isFullscreen: Boolean
    get() = background == null || background.opacity == 100

/**
 * Maps a 0–100 opacity to a 0–255 alpha with integer division; for example, 50 gives 12750 / 100 =
 * 127.
 */
internal val CreativeBackground.alpha: Int
    get() = (opacity * 255) / 100
