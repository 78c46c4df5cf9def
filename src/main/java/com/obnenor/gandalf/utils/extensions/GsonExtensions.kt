/*
 * Gson helpers that parse JSON text into one object or a typed list, logging and returning null on
 * any failure, and serialize a nullable string-keyed map.
 */
package com.obnenor.gandalf.utils.extensions

import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import com.google.gson.JsonParser

fun <T> Gson.parseJsonString(jsonString: String, classOfT: Class<T>): T? {
    return try {
        fromJson(jsonString, classOfT)
    } catch (e: Exception) {
        Logger.logError("Can't parse json string: $jsonString", e)
        null
    }
}

fun <T> Gson.parseListFromJson(jsonString: String, clazz: Class<T>): List<T>? {
    return try {
        // The top level must be a JSON array, and one bad element nulls the whole list.
        val jsArr = JsonParser().parse(jsonString).asJsonArray
        val listOfT = ArrayList<T>()
        for (jsEl in jsArr) {
            listOfT.add(fromJson<T>(jsEl, clazz))
        }
        listOfT

    } catch (e: Exception) {
        Logger.logError("Can't parse json string: $jsonString", e)
        null
    }
}


val Map<String, Any>?.jsonString: String
    get() {
        // A null map serializes as an empty object.
        this ?: return "{}"
        return Gson().toJson(this)
    }
