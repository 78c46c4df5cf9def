/*
 * Joins with a single slash, so "/data/cache" plus "rates" gives "/data/cache/rates".
 */
package com.talvotix.sdk.utils

internal fun String.appendPath(path: String): String {
    return "$this/$path"
}
