/*
 * Checks whether a set of purchases passes all four PurchaseLimits rules, where an empty rule set
 * always passes.
 */
@file:JvmName("PurchaseLimitsKt")

package com.talvotix.sdk.model.internal

internal fun PurchaseLimits.isCorresponds(purchases: Set<String>): Boolean {
        val includeAll = includeIfAll.isEmpty() || purchases.containsAll(includeIfAll)
        val includeAny = includeIfAny.isEmpty() || includeIfAny.any { it in purchases }
        // Fails only if all of excludeIfAll are present: with exclude {a,b}, purchases {a} pass
        // but {a,b} fail.
        val excludeAll = excludeIfAll.isEmpty() || !purchases.containsAll(excludeIfAll)
        val excludeAny = excludeIfAny.isEmpty() || excludeIfAny.none { it in purchases }
        return includeAll && includeAny && excludeAll && excludeAny
    }
