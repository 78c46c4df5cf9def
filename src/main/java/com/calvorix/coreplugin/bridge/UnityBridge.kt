/*
 * Forwards screenshot events to an optional UnityCallback, and does nothing when none is set.
 */
package com.calvorix.coreplugin.bridge

class UnityBridge {
    var callback: UnityCallback? = null
    fun screenshotCaptured() {
        callback?.onScreenshotCaptured()
    }
}
