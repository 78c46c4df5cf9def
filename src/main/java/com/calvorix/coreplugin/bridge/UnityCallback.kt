package com.calvorix.coreplugin.bridge

/**
 * Implemented on the Unity side and handed in through ScreenshotDetectionManager.setCallback.
 */
interface UnityCallback {
    fun onScreenshotCaptured()
}
