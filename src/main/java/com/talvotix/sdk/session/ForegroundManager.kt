/*
 * Turns activity start and stop callbacks into a foreground flag and pushes each flip to
 * subscribers. A count of started activities flips the flag when it goes from zero to one, or back
 * to zero. observeIsInForeground replays the current flag first, while the change stream and the
 * onForeground and onBackground helpers see only later flips.
 */
package com.talvotix.sdk.session

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import com.talvotix.sdk.utils.ActivityLifecycleCallbacksAdapter
import com.talvotix.sdk.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ForegroundManager(app: Application) : ActivityLifecycleCallbacksAdapter {
    private val isInForegroundChangesSubject: PublishSubject<Boolean> = PublishSubject.create()

    private var startedCounter = 0

    var isInForeground = false
        private set


    /**
     * startWith gives a new subscriber the current state at once, and distinctUntilChanged drops a
     * later flip that repeats the replayed value.
     */
    fun observeIsInForeground(): Observable<Boolean> {
        return observeIsInForegroundChanges()
            .startWith(isInForeground)
            .distinctUntilChanged()
    }

    fun observeIsInForegroundChanges(): Observable<Boolean> = isInForegroundChangesSubject


    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCounter++

        if (startedCounter == 1) {
            Logger.log("App is on foreground")
            updateState(true)
        }
    }

    /**
     * Counts an activity that was started before this manager was registered.
     */
    internal fun onResumedBeforeRegistration() {
        // Unlike onActivityStarted, this emits true even when the count was already above zero.
        startedCounter++
        updateState(true)
    }

    override fun onActivityStopped(activity: Activity) {
        startedCounter--

        if (startedCounter == 0) {
            Logger.log("App is on background")
            updateState(false)
        }
    }

    private fun updateState(isForeground: Boolean) {
        isInForeground = isForeground
        isInForegroundChangesSubject.onNext(isForeground)
    }
}

@SuppressLint("CheckResult")
fun ForegroundManager.onForeground(action: () -> Unit) {
    observeIsInForegroundChanges()
        .filter { it }
        .subscribe { action() }
}

@SuppressLint("CheckResult")
fun ForegroundManager.onBackground(action: () -> Unit) {
    observeIsInForegroundChanges()
        .filter { !it }
        .subscribe { action() }
}
