/*
 * Groups four directory name constants, inlined as compile-time strings wherever used.
 */
package com.talvotix.sdk.utils

internal object Directory {
    const val analytics = "analytics"
    const val campaigns = "campaigns"
    const val purchases = "purchases"
    const val rates = "rates"
}
