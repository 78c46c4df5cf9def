/*
 * Intercepts taps on URLSpans in a TextView and passes the URL to a listener instead of the
 * default link handling; every other touch falls through to LinkMovementMethod.
 */
package com.jalralix.plugin.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class InternalLinkMovementMethod(private val listener: OnLinkClickedListener) :
    LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_UP) {
            // Maps the touch into text-layout coordinates, so x=120 with 16 px left padding and
            // scrollX 0 gives 104.
            var x = event.x.toInt()
            var y = event.y.toInt()
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY
            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            // A tap past the last character is consumed without reporting a link.
            if (off == buffer.length) {
                return true
            }
            // Only the first URLSpan at the tapped offset is reported.
            buffer.getSpans(off, off, URLSpan::class.java).getOrNull(0)?.let {
                listener.onLinkClicked(it.url)
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    interface OnLinkClickedListener {
        fun onLinkClicked(url: String?): Boolean
    }
}
