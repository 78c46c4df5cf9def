/*
 * Decides when a session starts: a resume emits one if it is the first since launch or if the app
 * spent more than interval milliseconds in background. The background time is stamped when the
 * last started activity stops. No stamp is taken during a configuration change or while
 * holdActiveSession is set, which lets one trip to background keep the current session. A weak
 * reference to the resumed activity is kept and cleared on pause.
 */
package com.talvotix.sdk.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.ref.WeakReference

/**
 * A new session starts on app launch or when the app comes back from background
 * after more than [interval] milliseconds.
 */
class SessionTracker(app: Application) :
    Application.ActivityLifecycleCallbacks {

    private val startSessionSubject: Subject<Unit> = PublishSubject.create()
    private var interval: Long = 2000
    private var holdActiveSession = false
    /**
     * Zero means no background stamp is pending, which makes the gap 0 on the next resume.
     */
    private var shiftToBackgroundTime: Long = 0
    private var startedCounter = 0
    private var resumedActivityRef: WeakReference<Activity>? = null

    fun getResumedActivity(): Activity? = resumedActivityRef?.get()

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun setInterval(newInterval: Long) {
        interval = newInterval
    }

    fun observeSessionStart(): Observable<Unit> = startSessionSubject

    fun getHoldActiveSession(): Boolean = holdActiveSession

    fun setHoldActiveSession(hold: Boolean) {
        holdActiveSession = hold
    }

    override fun onActivityStarted(activity: Activity) {
        startedCounter++
        isChangingConfiguration = false
        holdActiveSession = false
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivityRef = WeakReference(activity)
        // Example: with interval 2000, a stop at 10000 and a resume at 12500 give millis 2500,
        // which starts a session. A resume at 11500 would not.
        val millis = if (shiftToBackgroundTime == 0L) {
            0L
        } else {
            System.currentTimeMillis() - shiftToBackgroundTime
        }

        if (isAppLaunch || millis > interval) {
            startSessionSubject.onNext(Unit)
        }

        isAppLaunch = false
        // Cleared so a later resume after switching activities inside the app does not reuse an
        // old stamp.
        shiftToBackgroundTime = 0L
    }

    /**
     * Counts an activity that was started and resumed before this tracker was registered; that
     * resume is the app launch.
     */
    internal fun onResumedBeforeRegistration() {
        startedCounter++
        isAppLaunch = false
        startSessionSubject.onNext(Unit)
    }

    override fun onActivityPaused(activity: Activity) {
        resumedActivityRef = null
    }

    override fun onActivityStopped(activity: Activity) {
        startedCounter--
        if (startedCounter == 0) {
            if (activity.isChangingConfigurations) {
                isChangingConfiguration = true
            } else {
                isChangingConfiguration = false
                // With hold set no stamp is taken, so the next resume sees a zero gap and keeps
                // the session. The hold is then cleared for the next trip.
                if (!holdActiveSession) {
                    shiftToBackgroundTime = System.currentTimeMillis()
                } else {
                    //Active session carry over
                    holdActiveSession = false
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}



    private var isAppLaunch = true
    private var isChangingConfiguration = false
}
