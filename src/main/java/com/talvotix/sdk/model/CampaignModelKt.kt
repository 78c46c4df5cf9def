package com.talvotix.sdk.model

import kotlin.math.roundToLong

/**
 * Multiplies by 1000 and rounds to the nearest whole number, so 1.5 gives 1500 and 0.0004 gives 0.
 */
internal fun Double.getToMillis(): Long = (this * 1000).roundToLong()
