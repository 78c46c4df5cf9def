/*
 * Persists the active LtoInfo list by wrapping it in an LtoCacheModel and passing it through the
 * inherited saveObject and loadObject. When loadObject yields null, loadActiveOffers returns an
 * empty list rather than null.
 */
package com.talvotix.sdk.core.lto

import android.content.Context
import androidx.annotation.WorkerThread
import com.talvotix.sdk.model.LtoCacheModel
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.utils.FileStorage

internal class LtoCampaignsStorage(context: Context) : FileStorage(
    context,
    "campaigns",
    "lto",
) {
    @WorkerThread
    fun loadActiveOffers(): List<LtoInfo> {
        return loadObject(LtoCacheModel::class.java)?.ltoState ?: emptyList()
    }

    @WorkerThread
    fun saveOffers(activeOffers: List<LtoInfo>) {
        saveObject(LtoCacheModel(ltoState = activeOffers))
    }
}
