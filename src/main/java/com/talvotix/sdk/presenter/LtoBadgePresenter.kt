/*
 * Loads a badge image into an ImageView through Glide. It reads an optional asset file and uses it
 * as the drawable shown when the load fails.
 */
package com.talvotix.sdk.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.talvotix.sdk.utils.Logger

class LtoBadgePresenter {
    companion object {
        fun presentBadgeImage(context: Context, imageView: ImageView, imageFileName: String?, placeholderImageFileName: String?) {
            // If the asset can't be opened, the error is logged and loading still goes on with no
            // error drawable.
            var placeholderDrawable: Drawable? = null
            if (placeholderImageFileName != null) {
                try {
                    // use closes the asset stream once the drawable has been built, even if
                    // decoding throws.
                    context.assets.open(placeholderImageFileName).use {
                        placeholderDrawable = Drawable.createFromStream(it, null)
                    }
                } catch (e: Exception) {
                    Logger.logError("Can't find placeholder image file: $placeholderImageFileName", e)
                }
            }

            // ALL caches both the source data and the decoded result on disk.
            val req: RequestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
            // The signature is built from the file name, so entries cached under one name are not
            // reused for another.
            Glide.with(context).asBitmap().load(imageFileName)
                .error(placeholderDrawable)
                .signature(ObjectKey(imageFileName ?: ""))
                .apply(req)
                .into(imageView)
        }
    }
}
