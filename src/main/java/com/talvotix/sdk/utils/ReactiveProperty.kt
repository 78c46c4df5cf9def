/*
 * Pushes values to current subscribers only; a PublishSubject keeps no latest value for late
 * observers.
 */
package com.talvotix.sdk.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReactiveProperty<T : Any> {
    private val subject = PublishSubject.create<T>()

    fun setValue(value: T) {
        subject.onNext(value)
    }

    fun observe(): Observable<T> {
        return subject.hide()
    }
}
