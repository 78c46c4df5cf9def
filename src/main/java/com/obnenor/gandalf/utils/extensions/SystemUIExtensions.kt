/*
 * Extension helpers for Android system UI: showing a dialog with the status and navigation bars
 * hidden, checking whether an activity's decor view carries the immersive layout bits, reporting
 * the top display cutout inset, and reading display width and height from a WindowManager. The
 * functions do not call each other; the only shared piece is the fullScreenFlags mask used by the
 * dialog helper.
 */
package com.obnenor.gandalf.utils.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Legacy visibility bit mask OR-ed into one value; the sticky immersive bit lets bars show briefly
 * on a swipe and then hide again.
 */
private const val fullScreenFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LOW_PROFILE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

fun Dialog.showFullScreen() {
    // Keep the window non-focusable while showing so the system bars stay hidden
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    // Set before show() so the window appears already immersive.
    window?.decorView?.systemUiVisibility = fullScreenFlags

    // Cutout mode exists only from API 28; short-edges lets the dialog draw into the notch area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window?.attributes?.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

    show()

    // Cleared only after show() so the dialog can take input once it is on screen.
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

val Activity.fullScreenMode: Boolean
    get() {
        // True only when both the hide-navigation and layout-fullscreen bits are set; the other
        // bits are not checked.
        return (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                && (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

/** Passes the top display cutout inset (or 0) to [apply] whenever insets are applied. */
@SuppressLint("NewApi")
fun View.setupInsets(apply: (insetTop: Int) -> Unit) {
    // Below API 28 no listener is installed, so apply is never called.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setOnApplyWindowInsetsListener { v, insets ->
            apply(insets.displayCutout?.safeInsetTop ?: 0)
            // Returns the same insets object it received.
            insets
        }
    }
}

val WindowManager.width: Int
    get() {
        val point = Point().apply {
            // getSize writes the display size into the point.
            defaultDisplay.getSize(this)
        }
        return point.x
    }

val WindowManager.height: Int
    get() {
        val point = Point().apply {
            defaultDisplay.getSize(this)
        }
        return point.y
    }
