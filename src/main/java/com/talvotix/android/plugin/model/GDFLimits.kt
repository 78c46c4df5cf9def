/*
 * Carries ad pacing limits, intervals as Doubles and per-session caps as Ints, either mapped from
 * SDK limits or empty.
 */
package com.talvotix.android.plugin.model

import com.talvotix.sdk.model.Limits

data class GDFLimits(
	val globalInterval:Double,
	val sessionsInterval:Double,
	val interstitialInterval:Double,
	val rewardInterstitialInterval:Double,
	val interstitialPerSession:Int,
	val impressionPerSession:Int
){
	companion object {
		/**
		 * Zero intervals and Int.MAX_VALUE caps are the same fallbacks the mapper below gives null
		 * SDK fields.
		 */
		fun getEmpty(): GDFLimits {
			return GDFLimits(0.0,0.0,0.0,0.0,Int.MAX_VALUE,Int.MAX_VALUE)
		}
	}
}

internal fun Limits.getMapToGDFLimits() : GDFLimits {
	return GDFLimits(
		globalIntervalSeconds ?:0.0,
		sessionsInterval ?:0.0,
		interstitialIntervalSeconds ?:0.0,
		rewardedInterstitialIntervalSeconds ?:0.0,
		interstitialLimits?.sessionLimit ?:Int.MAX_VALUE,
		impressionsPerSession ?:Int.MAX_VALUE
	)
}
