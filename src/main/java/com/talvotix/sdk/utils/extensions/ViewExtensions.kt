package com.talvotix.sdk.utils.extensions

import android.content.Context
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Width of the screen in pixels for the current orientation, from the display metrics.
 */
fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

/**
 * Calls block with the system bar insets each time the view receives window insets; the insets
 * are passed on unchanged. Insets are requested once here, so a view that is already attached
 * gets them too.
 */
fun setupInsets(view: View, block: (Insets) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
        block(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()))
        windowInsets
    }
    ViewCompat.requestApplyInsets(view)
}
