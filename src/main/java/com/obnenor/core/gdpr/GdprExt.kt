/*
 * Runs a callback once consent is true: whenGranted waits for the first true from status, while
 * forGranted runs it at once when isGranted already holds.
 */
package com.obnenor.core.gdpr

import io.reactivex.rxkotlin.subscribeBy

fun GDPR.whenGranted(action: () -> Unit) {
    status
        .filter { it }
        .take(1)
        .subscribeBy(
            onNext = { action() }
        )
}

fun GDPR.forGranted(action: () -> Unit) {
    if (isGranted) {
        action()
    } else {
        status
            .filter { it }
            .take(1)
            .subscribeBy(
                onNext = { action() }
            )
    }
}
