/*
 * Declares the read contract for feature values: typed lookups by key, whole-map snapshots of
 * current and default values, and an Observable stream of Unit update events.
 */
package com.talvotix.sdk.features

import io.reactivex.Observable

interface Features {
    fun getBoolean(key: String): Boolean

    fun getString(key: String): String

    fun getLong(key: String): Long

    fun getDouble(key: String): Double

    fun getCustom(key: String): Map<String, Any>

    fun <T> getCustomObject(
        key: String,
        objectClass: Class<T>,
    ): T?

    fun getCustomJsonData(key: String): String

    fun getAllFeatures(): Map<String, Any>

    fun getAllDefaultFeatures(): Map<String, Any>

    fun observeUpdate(): Observable<Unit>
}
