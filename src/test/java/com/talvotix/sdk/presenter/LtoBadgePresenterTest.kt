/*
 * Checks that a badge image loads from a URL into an ImageView. A local web server answers
 * /badge.png and gives 404 for every other path. Glide is torn down after each test so that its
 * caches and requests don't carry over into the next one.
 */
package com.talvotix.sdk.presenter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.talvotix.TestBackend.Companion.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LtoBadgePresenterTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * An 8x8 PNG is encoded once. Each response gets a clone, since an Okio Buffer used as a body
     * is used up when read.
     */
    private val png = Buffer().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream())
    }
    private val images = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/badge.png") MockResponse().setBody(png.clone()) else MockResponse().setResponseCode(404)
        }
        start()
    }

    @After
    fun tearDown() {
        Glide.tearDown()
        images.shutdown()
    }

    /**
     * Fixed 40x40 layout params give Glide a target size without a layout pass.
     */
    private fun badgeView() = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(40, 40) }

    @Test
    fun badgeLoadsIntoTheViewAndAMissingPlaceholderAssetIsOnlyLogged() {
        ShadowLog.clear()
        val badge = badgeView()
        LtoBadgePresenter.presentBadgeImage(activity, badge, images.url("/badge.png").toString(), "badges/summer.png")
        // The missing placeholder asset is only logged, and the load carries on without it.
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").any { it.msg == "Can't find placeholder image file: badges/summer.png" })
        assertTrue(waitFor { badge.drawable is BitmapDrawable })
        assertEquals("/badge.png", images.takeRequest().path)

        // A failed load without a placeholder leaves the view empty.
        val broken = badgeView()
        LtoBadgePresenter.presentBadgeImage(activity, broken, images.url("/gone.png").toString(), null)
        // Glide keeps its request in the view's tag, which lets the test wait for the request to
        // end.
        val request = broken.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request
        assertTrue(waitFor { !request.isRunning })
        // Ended but not complete means the 404 made the load fail.
        assertFalse(request.isComplete)
        assertNull(broken.drawable)
        assertEquals("/gone.png", images.takeRequest().path)
    }
}
