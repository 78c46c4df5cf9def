/*
 * Detects screenshots on Android 14 and later by registering an Activity screen-capture callback
 * that reports to a UnityBridge, at most once per second. stop undoes start: it unregisters the
 * callback and clears the debounce clock.
 */
package com.calvorix.coreplugin.screencapture

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import com.calvorix.coreplugin.bridge.UnityBridge
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object ScreenshotDetectionCompatV34 {
    private var captureCallback: Activity.ScreenCaptureCallback? = null

    /**
     * Elapsed-realtime of the last reported screenshot, where 0 means none since the last stop;
     * e.g. last=0, now=5000 gives 5000 >= 1000, so the first capture reports.
     */
    private val lastScreenshotTimestamp = AtomicLong(0L)
    private const val DEBOUNCE_INTERVAL_MS = 1000L

    fun start(activity: Activity, executor: Executor, listener: UnityBridge) {
        captureCallback = Activity.ScreenCaptureCallback {
            val now = SystemClock.elapsedRealtime()
            val lastTime = lastScreenshotTimestamp.get()

            // Report at most one screenshot per debounce interval
            if (now - lastTime >= DEBOUNCE_INTERVAL_MS) {
                // If two callbacks read the same lastTime, only the first compareAndSet succeeds,
                // so only one reports; the other's event is dropped.
                val updated = lastScreenshotTimestamp.compareAndSet(lastTime, now)
                if (updated) {
                    listener.screenshotCaptured()
                }
            }
        }
        // The callback, and so the listener, runs on the given executor.
        activity.registerScreenCaptureCallback(executor, captureCallback!!)
    }

    fun stop(activity: Activity) {
        captureCallback?.let {
            activity.unregisterScreenCaptureCallback(it)
            captureCallback = null
        }
        // With the timestamp reset, a capture right after a restart is not suppressed by the
        // previous session's timestamp.
        lastScreenshotTimestamp.set(0L)
    }
}
