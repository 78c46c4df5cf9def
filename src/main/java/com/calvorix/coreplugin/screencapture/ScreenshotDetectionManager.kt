/*
 * Owns a UnityBridge for one Activity and starts or stops screenshot detection for it. setCallback
 * may be called before or after starting, because the bridge reads the callback on each event.
 */
package com.calvorix.coreplugin.screencapture

import android.app.Activity
import android.os.Build
import com.calvorix.coreplugin.bridge.UnityBridge
import com.calvorix.coreplugin.bridge.UnityCallback

class ScreenshotDetectionManager(private val activity: Activity) {

    private val unity = UnityBridge()

    fun setCallback(callback: UnityCallback) {
        unity.callback = callback
    }

    fun startDetection() {
        // Below API 34, start and stop do nothing, so no screenshot is ever reported; otherwise
        // events arrive on the activity's main executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenshotDetectionCompatV34.start(
                activity,
                activity.mainExecutor,
                unity
            )
        }
    }

    fun stopDetection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenshotDetectionCompatV34.stop(activity)
        }
    }
}
