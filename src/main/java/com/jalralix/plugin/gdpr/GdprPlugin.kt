/*
 * Shows one non-cancelable, full-screen consent dialog with a caller-supplied title, HTML message
 * and accept text, and reports link and accept taps through GdprPopupCallback. Both public entry
 * points post to the main looper, so the dialog is created, shown and dismissed on the UI thread
 * in call order. presentedDialog is the only shared state, and each show first dismisses and
 * clears the previous dialog.
 */
package com.jalralix.plugin.gdpr

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.jalralix.plugin.R
import com.jalralix.plugin.utils.InternalLinkMovementMethod
import com.jalralix.plugin.utils.ensureFullscreen
import com.jalralix.plugin.utils.isDarkMode
import com.jalralix.plugin.utils.showFullScreen

class GdprPlugin {
    companion object {
        private const val TAG = "GdprPlugin"

        /**
         * Read and written only inside main-looper posts; null when no popup is showing.
         */
        private var presentedDialog: Dialog? = null

        /**
         * Callable from any thread; the dismissal runs later on the main thread and does nothing
         * if no dialog is showing.
         */
        @JvmStatic
        fun hidePopup() {
            Handler(Looper.getMainLooper()).post {
                dismissDialog()
            }
        }

        /**
         * Returns at once. An accept tap only invokes the callback, so the dialog stays up until
         * hidePopup or the next showPopup.
         */
        @JvmStatic
        fun showPopup(
            context: Context,
            title: String,
            message: String,
            acceptButton: String,
            callback: GdprPopupCallback
        ) {
            Handler(Looper.getMainLooper()).post {
                showPopupInternal(context, title, message, acceptButton, callback)
            }
        }

        private fun showPopupInternal(
            context: Context,
            title: String,
            descriptionHtml: String,
            acceptButtonText: String,
            callback: GdprPopupCallback
        ) {
            // Replaces any earlier popup, so dialogs never stack.
            dismissDialog()

            presentedDialog = createDialog(context).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCancelable(false)
                setContentView(R.layout.dialog_gdpr)

                // Must follow setContentView, because applyTheme looks up the views that layout
                // inflates.
                applyTheme()

                findViewById<TextView>(R.id.title).text = title
                findViewById<TextView>(R.id.message).apply {
                    // Anchor tags in the HTML become URLSpans, which the movement method below
                    // detects.
                    text = HtmlCompat.fromHtml(descriptionHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    movementMethod =
                        InternalLinkMovementMethod(object : InternalLinkMovementMethod.OnLinkClickedListener {
                            override fun onLinkClicked(url: String?): Boolean {
                                // A null URL returns false and does not reach the callback.
                                url?.let {
                                    callback.OnLinkClicked(it)
                                    return true
                                }
                                return false
                            }
                        })
                }
                findViewById<Button>(R.id.btnAccept).apply {
                    text = acceptButtonText
                    setOnClickListener { callback.OnAcceptClicked() }
                }
            }

            presentedDialog?.let { dialog ->
                dialog.showFullScreen()
            }
        }

        private fun createDialog(context: Context): Dialog {
            return object : Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen) {
                /**
                 * Each time the dialog regains focus, such as after showFullScreen clears
                 * FLAG_NOT_FOCUSABLE, the system bars are hidden again.
                 */
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    super.onWindowFocusChanged(hasFocus)
                    if (hasFocus) {
                        ensureFullscreen()
                    }
                }
            }
        }

        /**
         * A failed dismiss is logged rather than thrown, and finally clears the reference in every
         * case.
         */
        private fun dismissDialog() {
            try {
                if (presentedDialog?.isShowing == true) {
                    presentedDialog?.dismiss()
                }
            } catch (ex: Exception) {
                Log.w(TAG, "Error while dismiss dialog.", ex)
            } finally {
                presentedDialog = null
            }
        }

        /**
         * Dark mode gets white text with dark drawables, and light mode gets black text with light
         * drawables; links use the body text color.
         */
        private fun Dialog.applyTheme() {
            val isDarkMode = context.isDarkMode

            val textColor = ContextCompat.getColor(
                context,
                if (isDarkMode) R.color.text_color_white else R.color.text_color_black
            )
            findViewById<TextView>(R.id.title).setTextColor(textColor)
            findViewById<TextView>(R.id.message).apply {
                setTextColor(textColor)
                setLinkTextColor(textColor)
            }
            findViewById<Button>(R.id.btnAccept).setBackgroundResource(
                if (isDarkMode) R.drawable.bg_accept_button_dark_selector else R.drawable.bg_accept_button_selector
            )
            findViewById<View>(R.id.contentPanel).setBackgroundResource(
                if (isDarkMode) R.drawable.bg_img_black else R.drawable.bg_img
            )
        }
    }

    interface GdprPopupCallback {
        fun OnLinkClicked(url: String)

        fun OnAcceptClicked()
    }
}
