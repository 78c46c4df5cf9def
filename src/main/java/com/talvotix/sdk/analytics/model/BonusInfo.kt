/*
 * Describes a bonus by name, quantity and final balance, with an optional group that defaults to
 * null.
 */
package com.talvotix.sdk.analytics.model

data class BonusInfo(
    val name: String,
    val quantity: Int,
    val finalBalance: Int,
    val group: String? = null
)
