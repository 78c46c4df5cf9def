/*
 * Four sets of purchase strings that isCorresponds tests purchases against.
 */
package com.talvotix.sdk.model.internal

data class PurchaseLimits(
    val excludeIfAll: Set<String>,
    val excludeIfAny: Set<String>,
    val includeIfAll: Set<String>,
    val includeIfAny: Set<String>
)
