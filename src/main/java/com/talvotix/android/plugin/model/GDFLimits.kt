package com.talvotix.android.plugin.model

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
		 * Uses the same values the Limits mapper gives missing fields: zero intervals and
		 * Int.MAX_VALUE counts.
		 */
		fun getEmpty(): GDFLimits {
			return GDFLimits(0.0,0.0,0.0,0.0,Int.MAX_VALUE,Int.MAX_VALUE)
		}
	}
}
