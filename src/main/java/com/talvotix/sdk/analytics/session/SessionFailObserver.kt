/*
 * Tracks session liveness through persisted preferences. A foreground call zeroes both timestamps,
 * records the open time and starts a repeating timer that keeps refreshing the last-activity time.
 * A background call stops that timer and zeroes both timestamps again, and session events also
 * refresh the last-activity time. The session id is stored on its own and no method here clears
 * it.
 */
package com.talvotix.sdk.analytics.session

import android.content.Context
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class SessionFailObserver(private val context: Context) {

    /**
     * Built lazily, so the storage object is only created once a session property is first read or
     * written.
     */
    private val prefs by lazy { SessionPrefsStorage(context) }

    private var activityDisposable: Disposable? = null

    var sessionId: String?
        get() = prefs.sessionId
        set(value) { prefs.sessionId = value }

    var sessionOpenTimestamp: Long
        get() = prefs.sessionOpenTimeMillis
        set(value) { prefs.sessionOpenTimeMillis = value }

    var sessionLastActivityTimestamp: Long
        get() = prefs.sessionLastTimeMillis
        set(value) { prefs.sessionLastTimeMillis = value }

    fun onSessionStarted(newSessionId: String) {
        sessionId = newSessionId
    }

    fun onForeground(timestamp: Long) {
        resetState()
        sessionOpenTimestamp = timestamp
        startTrackingActivity()
    }

    fun onBackground() {
        activityDisposable?.dispose()
        resetState()
    }

    fun onSessionEvent() {
        sessionLastActivityTimestamp = System.currentTimeMillis()
    }

    private fun startTrackingActivity() {
        activityDisposable?.dispose()
        // RxJava's interval fires after one second and then every 30 seconds on its default
        // computation scheduler.
        activityDisposable = Observable.interval(1, 30, TimeUnit.SECONDS)
            .subscribeBy { sessionLastActivityTimestamp = System.currentTimeMillis() }
    }

    private fun resetState() {
        sessionOpenTimestamp = 0L
        sessionLastActivityTimestamp = 0L
    }
}
