package com.talvotix.sdk.session

/**
 * True only for zero; negative values count as not empty.
 */
fun Int.isEmpty(): Boolean {
    return this == 0
}
