/*
 * Tests GdprPlugin's popup dialog under Robolectric. They cover the title and the HTML message,
 * links forwarded to the callback, accept reported without closing, the back press ignored,
 * hidePopup closing the dialog, a second show replacing the first, and text color following night
 * mode. show() calls showPopup and idles the main looper before taking the latest dialog, so any
 * posted showing has already run. Each test ends with hidePopup and an idle, so no popup is left
 * open.
 */
package com.jalralix.plugin

import android.app.Activity
import android.app.Dialog
import android.text.Spannable
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import com.jalralix.plugin.gdpr.GdprPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GdprPluginTest {

    /**
     * Keeps every link in order and counts accepts, so tests can check how often each callback
     * fired.
     */
    private class Recorder : GdprPlugin.GdprPopupCallback {
        val links = mutableListOf<String>()
        var accepted = 0
        override fun OnLinkClicked(url: String) { links += url }
        override fun OnAcceptClicked() { accepted++ }
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun show(title: String, recorder: Recorder, html: String = "<a href=\"https://example.org/privacy\">Privacy</a> and more"): Dialog {
        GdprPlugin.showPopup(activity, title, html, "Accept", recorder)
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun popupShowsTextForwardsLinkAndAcceptAndStaysUntilHidden() {
        val recorder = Recorder()
        val dialog = show("Your data", recorder)

        assertTrue(dialog.isShowing)
        assertEquals("Your data", dialog.findViewById<TextView>(R.id.title).text.toString())
        val message = dialog.findViewById<TextView>(R.id.message)
        // The anchor markup is rendered, so only its text is left.
        assertEquals("Privacy and more", message.text.toString())

        // An ACTION_UP at (1, 1) falls on the link that opens the text, and the movement method
        // turns it into OnLinkClicked with the href.
        message.movementMethod.onTouchEvent(message, message.text as Spannable, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(listOf("https://example.org/privacy"), recorder.links)

        dialog.findViewById<Button>(R.id.btnAccept).performClick()
        assertEquals(1, recorder.accepted)
        assertTrue("accepting leaves the popup to hidePopup", dialog.isShowing)

        // The popup cannot be dismissed with back; only hidePopup closes it.
        dialog.onBackPressed()
        assertTrue("back press is ignored", dialog.isShowing)

        GdprPlugin.hidePopup()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        // Nothing is shown now: a second hide is a no-op.
        GdprPlugin.hidePopup()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun secondShowReplacesTheFirst() {
        val first = show("First", Recorder())
        val second = show("Second", Recorder())

        assertNotSame(first, second)
        // Showing again dismisses the earlier dialog.
        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        GdprPlugin.hidePopup()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun lightModeUsesBlackText() {
        val dialog = show("Light", Recorder())
        // Without the night qualifier the configuration is light, so the title uses black.
        assertEquals(activity.getColor(R.color.text_color_black), dialog.findViewById<TextView>(R.id.title).currentTextColor)
        GdprPlugin.hidePopup()
        ShadowLooper.idleMainLooper()
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeUsesWhiteText() {
        val dialog = show("Dark", Recorder())
        assertEquals(activity.getColor(R.color.text_color_white), dialog.findViewById<TextView>(R.id.title).currentTextColor)
        GdprPlugin.hidePopup()
        ShadowLooper.idleMainLooper()
    }
}
