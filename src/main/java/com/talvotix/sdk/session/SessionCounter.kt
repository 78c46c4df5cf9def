/*
 * Counts sessions in storage. After start() has been called, each session start from
 * SessionStateOwner adds one to both the global and per-version counters and emits the new global
 * count. combineLatest waits for a value from both sources, so nothing is counted before start().
 */
package com.talvotix.sdk.session

import android.annotation.SuppressLint
import com.talvotix.sdk.core.GeneralStorage
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

internal class SessionCounter(private val storage: GeneralStorage) {
    private var isStarted = false
    private var startSubject: PublishSubject<Boolean> = PublishSubject.create()
    private val globalSessionChangeSubject: Subject<Int> = PublishSubject.create()

    fun getGlobalCounter() = storage.globalSessionCounter

    fun getVersionSpecificCounter() = storage.sessionsPerVersion

    init {
        init()
    }

    @SuppressLint("CheckResult")
    private fun init() {
        // The session stream replays its last start. If a session began before start(), start()
        // counts it once, and each later start counts again.
        Observables.combineLatest(SessionStateOwner.observeSessionStartChanges(), startSubject)
            .subscribe { increaseSession() }
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        startSubject.onNext(true)
    }

    fun observeSessionChanged(): Observable<Int> = globalSessionChangeSubject

    private fun increaseSession() {
        if (isStarted) {
            storage.globalSessionCounter = storage.globalSessionCounter + 1
            storage.sessionsPerVersion = storage.sessionsPerVersion + 1
            globalSessionChangeSubject.onNext(storage.globalSessionCounter)
        }
    }

}

/**
 * True only for zero; any other value, negative included, is not empty.
 */
fun Int.isEmpty(): Boolean {
    return this == 0
}
