@file:JvmName("CrossPromoHandlerKt")

package com.obnenor.gandalf.crosspromo

import com.obnenor.gandalf.model.Impression
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal fun Impression.getMapRepresentation(): Map<String, String> {
    val gson = Gson()
    // The Gson round trip gives a map keyed by JSON field names. Numbers come back as Double, so 3
    // is sent as "3.0".
    val googleJson =
        gson.fromJson<Any>(gson.toJson(this), object : TypeToken<Map<String, Any>>() {}.getType()) as Map<String, Any>
    val map = mutableMapOf<String, String>()
    // Fields Gson skips, such as nulls, do not appear in the result.
    googleJson.forEach { (key, value) ->
        map[key] = value.toString()
    }
    return map
}
