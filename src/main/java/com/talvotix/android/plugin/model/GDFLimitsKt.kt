package com.talvotix.android.plugin.model

import com.talvotix.sdk.model.Limits

/**
 * Null intervals become 0.0 and null per-session counts become Int.MAX_VALUE, matching
 * GDFLimits.getEmpty.
 */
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
