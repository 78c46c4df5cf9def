package com.talvotix.sdk.session

import android.annotation.SuppressLint

/**
 * Fires on later transitions only; the current state is not replayed.
 */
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
