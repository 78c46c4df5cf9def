package com.obnenor.core.gdpr

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The user's GDPR consent, kept in shared preferences. Any instance reads and grants the same
 * consent, so a grant made from GDPRFragment reaches observers of another instance.
 */
class GDPR(context: Context) {

    companion object {
        private const val PREFS_NAME = "obnenor.gdpr"
        private const val KEY_GRANTED = "gdpr_granted"

        private val grants = PublishSubject.create<Boolean>()
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val isGranted: Boolean
        get() = prefs.getBoolean(KEY_GRANTED, false)

    /**
     * Emits the current consent on subscribe, then true after each grant.
     */
    val status: Observable<Boolean>
        get() = Observable.defer { grants.startWith(isGranted) }

    fun grant() {
        prefs.edit().putBoolean(KEY_GRANTED, true).apply()
        grants.onNext(true)
    }
}
