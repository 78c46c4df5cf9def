package com.talvotix.sdk.utils.extensions

/**
 * Drops the entries whose value is null; the remaining entries keep their order.
 */
fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> =
    mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
