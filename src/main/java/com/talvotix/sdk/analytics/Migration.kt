/*
 * Moves unsent events from AnalyticsStorage into the per-type handlers. The map is loaded on an IO
 * thread, then on the main thread each handler gets the events stored under its EventType.key, and
 * finally the old storage is reset.
 */
package com.talvotix.sdk.analytics

import android.annotation.SuppressLint
import android.content.Context

import com.talvotix.sdk.analytics.events.EventModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

internal class Migration(
    private val context: Context,
    private val eventHandlers: HashMap<EventType, EventHandler<*>>,
) {

    private val storage: AnalyticsStorage by lazy {
        AnalyticsStorage(context)
    }

    @SuppressLint("CheckResult")
    fun migrate() {
        Single.fromCallable {
            storage.loadUnsentEvent()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { map ->
                eventHandlers.entries.forEach {
                    val events = map.eventsByModel(it.key.key)
                    // Types with no stored events are skipped. The map holds handlers with mixed
                    // type parameters, so the cast is unchecked, and a failed cast yields null and
                    // skips the handler.
                    if (!events.isNullOrEmpty()) {
                        @Suppress("UNCHECKED_CAST")
                        (it.value as? EventHandler<EventModel>)?.handleEvents(events)
                    }
                }
                // Runs only after every registered handler has been given its events.
                storage.reset()
            }
    }
}
