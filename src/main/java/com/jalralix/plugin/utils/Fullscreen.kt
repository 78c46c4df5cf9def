/*
 * Puts a Window or Dialog into immersive full-screen mode, using WindowInsetsController on Android
 * R and newer and systemUiVisibility flags below it. showFullScreen lays the window out behind the
 * system bars, hides them, then shows the dialog.
 */
package com.jalralix.plugin.utils

import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

fun Window.configFullscreen() {
    setDecorFitsSystemWindowsCompat(false)
    ensureFullscreen()
}

fun Window.ensureFullscreen() {
    // The bars stay hidden and reappear only temporarily on an edge swipe.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insetsController?.apply {
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }
    } else {
        // IMMERSIVE_STICKY gives the same swipe-to-reveal behaviour here, and the LAYOUT flags
        // keep content under the bar area so it does not jump.
        @Suppress("DEPRECATION")
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
    }
}

fun Dialog.ensureFullscreen() {
    window?.ensureFullscreen()
}

fun Dialog.showFullScreen() {
    val window = window
    // The window stays unfocusable while it is configured and shown, then is made focusable again
    // so it can take input.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    window?.configFullscreen()
    show()
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

fun Window.setDecorFitsSystemWindowsCompat(fits: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        setDecorFitsSystemWindows(fits)
    } else {
        if (fits) {
            // ANDing with the inverted mask clears only these three layout flags and keeps the
            // other visibility bits.
            decorView.systemUiVisibility =
                decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).inv()
        } else {
            decorView.systemUiVisibility =
                decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }
}
