/*
 * Holds the one ForegroundManager and SessionTracker for the process. Only the first init call
 * builds them, and reading either property before init throws.
 */
package com.talvotix.sdk.session

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean

internal object CoreULove {
    private val isInitialized = AtomicBoolean(false)

    lateinit var foregroundManager: ForegroundManager
        private set

    lateinit var sessionTracker: SessionTracker
        private set

    fun init(app: Application) {
        if (isInitialized.getAndSet(true)) return
        foregroundManager = ForegroundManager(app)
        sessionTracker = SessionTracker(app)
    }
}
