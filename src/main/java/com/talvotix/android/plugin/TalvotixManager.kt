package com.talvotix.android.plugin

import android.app.Application
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.utils.Logger

/**
 * Untyped JSON numbers come back as Double under Gson's defaults, so {"n":42} yields 42.0. Bad
 * input is logged and gives null.
 */
internal fun Gson.parseMapFromString(json: String): Map<String, Any>? {
    return try {
        fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
    } catch (e: Exception) {
        Logger.logError("Can't parse map from json string: $json", e)
        null
    }
}

private inline fun <reified T> parseArray(gson: Gson, s: String): List<T>? {
    return try {
        gson.fromJson<List<T>>(s, object : TypeToken<List<T>>(){}.type)
    } catch (e: Exception) {
        Logger.logError("Can't parse list of objects from json string: $s", e)
        null
    }
}

/**
 * A null map is written as "{}", an empty object, never as "null".
 */
internal fun getJsonString(map: Map<String, Any>?): String =
    if (map == null) "{}" else Gson().toJson(map)

/**
 * Returns null when parsing throws. The failure is logged along with the full input string.
 */
internal fun <T> Gson.parseJsonString(jsonString: String, classOfT: Class<T>): T? {
    return try {
        fromJson(jsonString, classOfT)
    } catch (e: Exception) {
        Logger.logError("Can't parse json string: $jsonString", e)
        null
    }
}

internal fun List<Any>.getJsonString(): String = Gson().toJson(this)

private fun Application.getCurrentOrientation(): Int {
    return resources.configuration.orientation
}
