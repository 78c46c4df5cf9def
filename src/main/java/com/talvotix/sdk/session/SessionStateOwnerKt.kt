package com.talvotix.sdk.session

import android.annotation.SuppressLint

/**
 * The source is a BehaviorSubject, so action runs at once if the last state was foreground.
 */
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

/**
 * Runs at once if a session has already started, then on each new one.
 */
@SuppressLint("CheckResult")
fun SessionStateOwner.onSessionStart(action: () -> Unit) {
    observeSessionStartChanges()
        .subscribe { action() }
}
