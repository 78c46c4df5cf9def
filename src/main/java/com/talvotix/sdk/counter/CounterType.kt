/*
 * Supplies the string that names a counter inside its storage keys.
 */
package com.talvotix.sdk.counter

interface CounterType {
    val key: String
}
