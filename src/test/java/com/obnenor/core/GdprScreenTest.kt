/*
 * Tests the consent screen GDPRFragment, its link page WebViewActivity, and the helpers
 * whenGranted and forGranted. show() adds a fragment to a new activity's content view with
 * commitNow, so its view exists at once. Tests cover the Builder's texts and the More button,
 * which starts WebViewActivity with the URL extra. They cover the defaults of a fragment made
 * without arguments, where More is hidden. They also cover scrolling to Accept in a short
 * landscape window, the web page loading its URL and closing, and stored consent reaching the
 * actions that wait for it.
 */
package com.obnenor.core

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.obnenor.core.gdpr.GDPR
import com.obnenor.core.gdpr.forGranted
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.obnenor.core.gdpr.ui.WebViewActivity
import com.obnenor.core.gdpr.whenGranted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GdprScreenTest {

    private fun show(fragment: GDPRFragment): Pair<FragmentActivity, View> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment.requireView()
    }

    @Test
    fun builtScreenShowsItsTextsOpensMoreAndGrantsOnAccept() {
        val (activity, view) = show(
            GDPRFragment.Builder()
                .setTitle(R.string.gdpr_dialog_more)
                .setMoreUrl("https://example.org/privacy")
                .build()
        )
        // setTitle takes a string resource, and the screen shows its text.
        assertEquals("More", view.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(activity.getString(R.string.gdpr_dialog_body), view.findViewById<TextView>(R.id.txtBody).text.toString())

        val more = view.findViewById<Button>(R.id.btnMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        // More does not load the page itself; it starts WebViewActivity, which the activity's
        // shadow records.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        assertEquals("https://example.org/privacy", started.getStringExtra(WebViewActivity.URL))

        // Robolectric gives each test fresh preferences, so consent starts false.
        assertFalse(GDPR(activity).isGranted)
        view.findViewById<Button>(R.id.btnAccept).performClick()
        assertTrue(GDPR(activity).isGranted)
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun inLandscapeTheScreenScrollsToAcceptAndGrants() {
        val (activity, view) = show(GDPRFragment.Builder().setMoreUrl("https://example.org/privacy").build())
        // Idling lets layout run, so Accept has a measured height.
        shadowOf(Looper.getMainLooper()).idle()
        val accept = view.findViewById<Button>(R.id.btnAccept)
        assertTrue(accept.height > 0)

        // In this layout Accept sits two levels below the ScrollView.
        val scroll = accept.parent.parent as ScrollView
        scroll.scrollTo(0, accept.bottom)
        assertTrue(scroll.scrollY > 0)
        accept.performClick()
        assertTrue(GDPR(activity).isGranted)
    }

    @Test
    fun withoutArgumentsDefaultsStandAndMoreIsHidden() {
        // A fragment built without the Builder gets no arguments and so shows its default texts.
        val (activity, view) = show(GDPRFragment())
        assertEquals(activity.getString(R.string.gdpr_dialog_welcome), view.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(activity.getString(R.string.gdpr_dialog_accept), view.findViewById<Button>(R.id.btnAccept).text.toString())
        // With no more URL set, More is GONE.
        assertEquals(View.GONE, view.findViewById<Button>(R.id.btnMore).visibility)
    }

    @Test
    fun webViewLoadsTheUrlAndCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.URL, "https://example.org/privacy")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://example.org/privacy", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(activity.isFinishing)

        activity.findViewById<ImageButton>(R.id.closeBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewWithoutUrlFinishesAtOnce() {
        // Without the URL extra the activity finishes during setup.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun actionsWaitForConsent() {
        val context = RuntimeEnvironment.getApplication()
        val gdpr = GDPR(context)
        var whenRuns = 0
        var forRuns = 0
        // Neither action runs yet, because consent is false.
        gdpr.whenGranted { whenRuns++ }
        gdpr.forGranted { forRuns++ }
        assertEquals(0, whenRuns + forRuns)

        // A grant from another instance (as GDPRFragment makes) reaches both, once.
        GDPR(context).grant()
        // A second grant runs neither action again, so each runs exactly once.
        GDPR(context).grant()
        assertEquals(1, whenRuns)
        assertEquals(1, forRuns)

        // Already granted: forGranted runs at once, whenGranted gets the current status.
        gdpr.forGranted { forRuns++ }
        gdpr.whenGranted { whenRuns++ }
        assertEquals(2, forRuns)
        assertEquals(2, whenRuns)
    }
}
