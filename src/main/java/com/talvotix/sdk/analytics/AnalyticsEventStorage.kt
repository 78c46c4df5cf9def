package com.talvotix.sdk.analytics

import android.content.Context
import androidx.annotation.WorkerThread
import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.utils.Directory
import com.talvotix.sdk.utils.FileStorage

/**
 * Unsent events of one type, one file per EventType named by its key in the analytics directory.
 */
internal class AnalyticsEventStorage<T : EventModel>(context: Context, type: EventType) :
    FileStorage(context, Directory.analytics, type.key) {

    @WorkerThread
    fun loadEvents(classOf: Class<T>): List<T> {
        return loadList(classOf)
    }
}
