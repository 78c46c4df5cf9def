/*
 * Holds an LTO campaign's triggers, spots, display data and activation rules. The start, end and
 * forced-finish times are stored raw and read only through getters that adjust them for the
 * timezone setting.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.ActivationPeriod
import com.talvotix.sdk.utils.extensions.getTimeZoneOffsetInSeconds

class LtoContext(
    val triggers: List<Trigger>,
    val spots: List<Spot>,
    val tag: LtoTag,
    val badge: BadgeCreativeInfo?,
    val duration: Long,
    private val startsAt: Long?,
    private val endsAt: Long?,
    val activationDelay: Long,
    val activationLimit: Int?,
    var dailyActivationLimit: Int?,
    val appVersionLimit: VersionLimit?,
    val impressionPerActivationLimit: Int?,
    private val finishAt: Long?,
    val timezone: Timezone?,
    val periodLimit: ActivationPeriod?,
    val stopOnProductPurchase: Boolean?,
    val stopRewardAfterWatchingCount: Int?,
    val canBeUpdatedWhileActive: Boolean
) {
    /**
     * Recomputed on each read, so the offset in effect at read time applies.
     */
    val startTimeLimitSec: Long?
        get() = startsAt.getTimeByTimezone()

    val endTimeLimitSec: Long?
        get() = endsAt.getTimeByTimezone()

    val forcedFinishTimeSec: Long?
        get() = finishAt.getTimeByTimezone()

    // Times in the client's timezone are shifted by the device's UTC offset.
    private fun Long?.getTimeByTimezone(): Long? = if (timezone == Timezone.CLIENT) {
        // Example: a stored 7200 with an offset of 3600 gives 3600; a null time stays null.
        this?.minus(getTimeZoneOffsetInSeconds())
    } else {
        // Any other timezone value, including null, returns the time unchanged.
        this
    }
}
