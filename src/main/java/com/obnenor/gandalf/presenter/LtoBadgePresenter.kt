/*
 * Shows a badge image in an ImageView through Glide. An optional placeholder is read from the app
 * assets and used as the error drawable when the image load fails.
 */
package com.obnenor.gandalf.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.obnenor.gandalf.utils.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey


internal class LtoBadgePresenter {

    companion object {
        fun presentBadgeImage(context: Context, imageView: ImageView, imageUrl: String?, placeholder: String?) {
            var placeholderDrawable: Drawable? = null

            // If placeholder is null or the asset cannot be opened, placeholderDrawable stays
            // null, so a failed load shows no fallback image. An open failure is logged, not
            // thrown.
            if (placeholder != null) {
                try {
                    context.assets.open(placeholder).use {
                        placeholderDrawable = Drawable.createFromStream(it, null)
                    }
                } catch (exception: Exception) {
                    Logger.logError("Can't find placeholder image file: $placeholder", exception)
                    placeholderDrawable = null
                }
            }

            // DiskCacheStrategy.ALL lets Glide keep both the source data and the decoded result on
            // disk.
            val options = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)

            Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .error(placeholderDrawable)
                .signature(ObjectKey(imageUrl ?: ""))
                .apply(options)
                .into(imageView)
        }
    }

}
