package com.talvotix.sdk.analytics

import android.content.Context
import androidx.annotation.WorkerThread
import com.talvotix.sdk.analytics.events.EventsMap
import com.talvotix.sdk.utils.Directory
import com.talvotix.sdk.utils.File
import com.talvotix.sdk.utils.FileStorage

/**
 * The older store that kept unsent events of all types in one EventsMap file; Migration reads it
 * once and then resets it.
 */
internal class AnalyticsStorage(context: Context) :
    FileStorage(context, Directory.analytics, File.events) {

    @WorkerThread
    fun loadUnsentEvent(): EventsMap {
        // A missing, empty or unreadable file gives an empty map, so nothing is migrated.
        return loadObject(EventsMap::class.java) ?: EventsMap()
    }
}
