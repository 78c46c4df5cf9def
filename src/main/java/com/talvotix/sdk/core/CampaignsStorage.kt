/*
 * Loads the stored CampaignsContext through FileStorage, created with the names "campaigns" and
 * "context"; callers must invoke it off the main thread.
 */
package com.talvotix.sdk.core

import android.content.Context

import androidx.annotation.WorkerThread

import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.utils.FileStorage

internal class CampaignsStorage(context: Context) : FileStorage(context, "campaigns", "context") {

    @WorkerThread
    fun loadCampaignsContext(): CampaignsContext? {
        return loadObject(CampaignsContext::class.java)
    }
}
