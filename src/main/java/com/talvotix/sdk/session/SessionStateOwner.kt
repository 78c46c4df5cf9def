/*
 * Public entry point that wires the session layer together. init creates the CoreULove singletons
 * once, then relays foreground flips and session starts into BehaviorSubjects, so late subscribers
 * still get the last state. The helpers at the end subscribe to those relays, and
 * updateSessionInterval needs init to have run first.
 */
package com.talvotix.sdk.session

import android.annotation.SuppressLint
import android.app.Application
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.atomic.AtomicBoolean

object SessionStateOwner {
    private val isInitialized = AtomicBoolean(false)

    internal val startSessionChanges: Subject<Unit> = BehaviorSubject.create()
    internal val foregroundStateChanges: BehaviorSubject<Boolean> = BehaviorSubject.create()

    fun observeSessionStartChanges(): Observable<Unit> = startSessionChanges

    fun observeForegroundStateChanges(): Observable<Boolean> = foregroundStateChanges

    fun updateSessionInterval(newInterval: Long) {
        CoreULove.sessionTracker.setInterval(newInterval)
    }

    /**
     * isActivityResumed tells that the caller's activity was started and resumed before this call
     * (Unity creates the SDK then): no lifecycle callback will report that activity, so it is
     * counted here, which starts the app launch session.
     */
    @SuppressLint("CheckResult")
    fun init(app: Application, isActivityResumed: Boolean = false) {

        // A second call returns here, so its isActivityResumed argument is ignored.
        if (isInitialized.getAndSet(true)) return
        CoreULove.init(app)

        CoreULove.foregroundManager.observeIsInForegroundChanges()
            .subscribe { isInForeground ->
                foregroundStateChanges.onNext(isInForeground)
            }

        // These subscriptions are made before the catch-up calls below, so the launch session
        // those calls emit reaches startSessionChanges.
        CoreULove.sessionTracker.observeSessionStart()
            .subscribe { startSessionChanges.onNext(it) }

        if (isActivityResumed) {
            CoreULove.foregroundManager.onResumedBeforeRegistration()
            CoreULove.sessionTracker.onResumedBeforeRegistration()
        }
    }

}

@SuppressLint("CheckResult")
fun SessionStateOwner.onForeground(action: () -> Unit) {
    observeForegroundStateChanges()
        .filter { it }
        .subscribe { action() }
}

@SuppressLint("CheckResult")
fun SessionStateOwner.onBackground(action: () -> Unit) {
    observeForegroundStateChanges()
        .filter { !it }
        .subscribe { action() }
}

@SuppressLint("CheckResult")
fun SessionStateOwner.onSessionStart(action: () -> Unit) {
    observeSessionStartChanges()
        .subscribe { action() }
}
