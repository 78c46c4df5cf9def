/*
 * Immutable holder of nullable impression caps, a period length in minutes, and a list of
 * temporary period limits.
 */
package com.talvotix.sdk.model.internal

data class FullImpressionLimitsModel(
    val globalLimit: Int?,
    val sessionLimit: Int?,
    val dailyLimit: Int?,
    val periodLimit: Int?,
    val periodMinutes: Long?,
    val tempLimits: List<TempPeriodLimitsModel>
)
