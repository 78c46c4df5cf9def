/*
 * Four optional integer limits; each is null when absent.
 */
package com.talvotix.sdk.model

data class NestedLimits(
    val global: Int?,
    val session: Int?,
    val daily: Int?,
    val activation: Int?
)
