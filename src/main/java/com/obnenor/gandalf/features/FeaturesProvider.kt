/*
 * Looks up typed feature values by key. It checks the features map first, then defaultFeatures,
 * and if neither has a value of the right type it returns a per-type fallback and logs an error.
 * Assigning either map emits Unit on a BehaviorSubject. Subscribers to observeUpdate are told of
 * each change, and a new subscriber gets the latest emission once a map has been set.
 */
package com.obnenor.gandalf.features

import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class FeaturesProvider : Features {

    internal var defaultFeatures: Map<String, Any>? = null
        set(value) {
            field = value
            updateEventSubject.onNext(Unit)
        }

    internal var features: Map<String, Any>? = null
        set(value) {
            field = value
            updateEventSubject.onNext(Unit)
        }

    /**
     * A BehaviorSubject keeps the last emission and replays it, so a subscriber that arrives after
     * the maps were set still learns of the change.
     */
    private val updateEventSubject = BehaviorSubject.create<Unit>()

    override fun observeUpdate(): Observable<Unit> {
        return updateEventSubject
    }

    override fun getBoolean(key: String): Boolean {
        // If features holds a value of another type under this key, the cast gives null and the
        // lookup moves on to the defaults instead of failing.
        return features?.get(key) as? Boolean
            ?: defaultFeatures?.get(key) as? Boolean
            ?: false.also { logValueNotFoundError(key, "Boolean") }
    }

    override fun getString(key: String): String {
        return features?.get(key) as? String
            ?: defaultFeatures?.get(key) as? String
            ?: "".also { logValueNotFoundError(key, "String") }
    }

    override fun getLong(key: String): Long {
        // Any Number is accepted. A stored Double 2.7 read this way gives 2, because toLong
        // truncates.
        return (features?.get(key) as? Number)?.toLong()
            ?: (defaultFeatures?.get(key) as? Number)?.toLong()
            ?: 0L.also { logValueNotFoundError(key, "Long") }
    }

    override fun getDouble(key: String): Double {
        return (features?.get(key) as? Number)?.toDouble()
            ?: (defaultFeatures?.get(key) as? Number)?.toDouble()
            ?: 0.0.also { logValueNotFoundError(key, "Double") }
    }

    override fun getCustom(key: String): Map<String, Any> {
        // The cast checks only that the value is a Map. It does not check the key or value types.
        return features?.get(key) as? Map<String, Any>
            ?: defaultFeatures?.get(key) as? Map<String, Any>
            ?: mapOf<String, Any>().also { logValueNotFoundError(key, "Custom") }
    }

    override fun <T> getCustomObject(key: String, objectClass: Class<T>): T? {
        // A null result from parsedObject on the features entry also causes a fallback to
        // defaultFeatures, not only a missing key. When both lookups fail, the method returns null
        // rather than a default object.
        var value = features?.get(key) as? Map<String, Any>
        var parsedObject = value?.let { parsedObject(it, objectClass) }
        if (parsedObject == null) {
            value = defaultFeatures?.get(key) as? Map<String, Any>
            parsedObject = value?.let { parsedObject(it, objectClass) }
            if (parsedObject == null) {
                logValueNotFoundError(key, objectClass.name)
                return null
            }
        }
        return parsedObject
    }

    /**
     * A missing key serializes the empty fallback map, giving "{}".
     */
    override fun getCustomJsonData(key: String): String = Gson().toJson(getCustom(key))

    override fun getAllFeatures(): Map<String, Any> {
        // Returns only the features map, without merging in the defaults.
        return features ?: mapOf()
    }

    override fun getAllDefaultFeatures(): Map<String, Any> {
        return defaultFeatures ?: mapOf()
    }

    private fun logValueNotFoundError(key: String, type: String) {
        Logger.logError("No value of type '$type' was found by key '$key'.")
    }
}
