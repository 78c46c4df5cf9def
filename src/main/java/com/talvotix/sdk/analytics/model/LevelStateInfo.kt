/*
 * Holds a mutable, nullable level state: mode, current level and maximum level.
 */
package com.talvotix.sdk.analytics.model

data class LevelStateInfo(
    var mode: String?,
    var maxLevel: Int?,
    var level: Int?,
) {
    companion object {
        /**
         * Builds a new all-null instance on each call, so one caller's changes never reach
         * another's.
         */
        fun emptyState(): LevelStateInfo {
            return LevelStateInfo(null, null, null)
        }
    }
}
