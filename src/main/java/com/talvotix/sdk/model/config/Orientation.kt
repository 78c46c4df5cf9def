/*
 * Orientation categories with lowercase string values; UNKNOWN covers the case with no launcher
 * activity.
 */
package com.talvotix.sdk.model.config

enum class Orientation(val value: String) {
    BOTH(value = "both"),
    PORTRAIT(value = "portrait"),
    LANDSCAPE(value = "landscape"),
    UNKNOWN(value = "unknown"),
}
