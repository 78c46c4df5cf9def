/*
 * Reads cached currency rates from its FileStorage file and decodes the JSON into a
 * string-to-string map.
 */
package com.talvotix.sdk.currency

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.utils.FileStorage
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import java.lang.reflect.Type

/**
 * Helps to save and load currency rates from file
 */
internal class CurrencyRatesStorage(context: Context) : FileStorage(
        context, "rates", "currency_rates") {

    fun loadData(): Map<String, String> {
        val data = load()
        return try {
            // Returning early inside try skips parsing when nothing was saved; this case and a
            // parse failure both give an empty map, which setupCachedRates ignores.
            if (data.isNullOrEmpty()) {
                return emptyMap()
            }
            val collectionType: Type = object : TypeToken<Map<String?, String?>?>() {}.type
            JsonFacade.fromJson(data, collectionType) ?: emptyMap()
        } catch (e: Exception) {
            Logger.logError("Can't parse currency rates: $data", e)
            emptyMap()
        }
    }
}
