/*
 * Persists the purchase queue as JSON in a named file store and reads it back as a typed list.
 */
package com.talvotix.sdk.purchases

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.utils.FileStorage
import com.talvotix.sdk.utils.JsonFacade

internal class PurchasesStorage(context: Context) :
    FileStorage(context, "purchases", "purchase_records") {

    fun loadRecords(): List<PurchaseRecord> {
        // The TypeToken keeps the generic element type so Gson builds PurchaseRecord objects
        // rather than maps; no stored data yields an empty list.
        val type = object : TypeToken<List<PurchaseRecord>>() {}.type
        return load()?.let { JsonFacade.fromJson<List<PurchaseRecord>>(it, type) }
            ?: emptyList<PurchaseRecord>()
    }

    fun saveRecords(records: List<PurchaseRecord>) {
        saveList(records, PurchaseRecord::class.java)
    }
}
