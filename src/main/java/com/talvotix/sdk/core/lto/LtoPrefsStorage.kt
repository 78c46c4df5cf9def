/*
 * Keeps per-name LTO state in "lto.prefs": the last completion and activation times as Longs, plus
 * impression and reward-grant counts for the current activation. Each key is a prefix joined to
 * the name, so "impressions.summer" holds the impressions for "summer". Values that were never set
 * read as 0 through the base getters. Counters inherited from CounterStorage use the reversed key
 * order set by counterKey below.
 */
package com.talvotix.sdk.core.lto

import android.content.Context
import com.talvotix.sdk.counter.CounterStorage

internal class LtoPrefsStorage(context: Context) : CounterStorage(
    context = context,
    fileName = PREFS_NAME
) {

    companion object {
        private const val PREFS_NAME = "lto.prefs"
        private fun completeTimeKey(name: String) = "completeTime.$name"
        private fun activationTimeKey(name: String) = "activateTime.$name"
        private fun impressionsKey(name: String) = "impressions.$name"
        private fun rewardsGrantKey(name: String) = "rewards.$name"
    }

    fun getLastCompletionTime(name: String): Long = getLongValue(completeTimeKey(name))

    fun setLastCompletionTime(name: String, value: Long) =
        setLongValue(completeTimeKey(name), value)

    fun getLastActivationTime(name: String): Long = getLongValue(activationTimeKey(name))

    fun setLastActivationTime(name: String, value: Long) =
        setLongValue(activationTimeKey(name), value)

    fun getImpressionsPerActivation(name: String): Int = getIntValue(impressionsKey(name))

    fun incrementImpressionsPerActivation(name: String) =
        incrementIntValue(impressionsKey(name))

    private fun resetImpressionsPerActivation(name: String) =
        resetValue(impressionsKey(name))

    fun getRewardGrantsPerActivation(name: String): Int = getIntValue(rewardsGrantKey(name))

    fun incrementRewardGrantsPerActivation(name: String) =
        incrementIntValue(rewardsGrantKey(name))

    private fun resetRewardGrantsPerActivation(name: String) =
        resetValue(rewardsGrantKey(name))

    /**
     * Puts the counter first, so counter "dailyCounter" and event "summer" give
     * "dailyCounter.summer". This matches the prefix style of the keys above, where the base
     * layout would give "summer.dailyCounter".
     */
    override fun counterKey(event: String, counter: String): String {
        return "$counter.$event"
    }

    /**
     * Removes both per-activation counts so they read 0 again, while the completion and activation
     * times are kept.
     */
    fun resetCountersPerActivation(name: String) {
        resetImpressionsPerActivation(name)
        resetRewardGrantsPerActivation(name)
    }
}
