/*
 * Groups five file name constants, inlined as compile-time strings wherever used.
 */
package com.talvotix.sdk.utils

internal object File {
    const val lto = "lto"
    const val context = "context"
    const val purchases = "purchase_records"
    const val rates = "currency_rates"
    const val events = "analytics_events"
}
