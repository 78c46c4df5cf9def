/*
 * Checks ScreenshotDetectionManager against the platform's screen capture callback, faked through
 * reflection. screenshot() reaches the activity's private handler, fires its observer's
 * onScreenCaptured, then idles the looper so the report reaches the UnityCallback. The test shows
 * that reports are debounced to one per 1000 ms of looper clock and stop after stopDetection.
 */
package com.calvorix.coreplugin

import android.app.Activity
import com.calvorix.coreplugin.bridge.UnityCallback
import com.calvorix.coreplugin.screencapture.ScreenshotDetectionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectionTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Plays the platform: tells the activity's registered screen capture callbacks of a screenshot. */
    private fun screenshot() {
        val handlerField = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }
        // With no handler, nothing is registered, so the fake screenshot does nothing.
        val handler = handlerField.get(activity) ?: return
        // The observer is found under either field name.
        val observer = handler.javaClass.declaredFields.first { it.name == "mObserver" || it.name == "mScreenCaptureObserver" }
            .apply { isAccessible = true }.get(handler)
        observer.javaClass.getMethod("onScreenCaptured").invoke(observer)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun reportsScreenshotsOncePerSecondUntilStopped() {
        var reports = 0
        val manager = ScreenshotDetectionManager(activity)
        manager.setCallback(object : UnityCallback {
            override fun onScreenshotCaptured() { reports++ }
        })
        manager.startDetection()
        // Robolectric's clock starts 100 ms after boot; a device has been up for longer than the debounce.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        screenshot()
        assertEquals(1, reports)
        // 500 ms after the first report falls inside the 1000 ms window, so this shot is dropped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        screenshot()
        assertEquals("a second shot within 1000 ms is dropped", 1, reports)
        // This adds 600 ms for a total of 1100 ms since the counted shot, which is past the
        // window.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        screenshot()
        assertEquals(2, reports)

        manager.stopDetection()
        // After stopDetection the shot reaches no callback, so the count stays at 2.
        screenshot()
        assertEquals(2, reports)
    }
}
