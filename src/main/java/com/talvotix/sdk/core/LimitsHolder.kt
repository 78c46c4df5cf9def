package com.talvotix.sdk.core

import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ImpressionLimit
import com.talvotix.sdk.model.ImpressionPeriodLimit
import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.model.TemporaryLimitsGroup
import com.talvotix.sdk.model.toMillis
import com.talvotix.sdk.model.internal.FullImpressionLimitsModel
import com.talvotix.sdk.model.internal.FullLimitsModel
import com.talvotix.sdk.model.internal.TempPeriodLimitsModel
import com.talvotix.sdk.session.SessionStateOwner
import java.util.concurrent.TimeUnit

/**
 * LimitsHolder is responsible for holding and managing the application's currently active limits.
 *
 * **Responsibilities**
 *  - Hold the current application limits in raw format.
 *  - Process and manage limits and temporary limits.
 *  - Provide functionality to:
 *    - Get the active limits.
 *    - Filter temporary limits by product.
 *    - Retrieve active temporary limits.
 *  - Initialize the session state owner's session interval using the provided limits.
 *
 * **Storage vs In-Memory State**
 *
 * This class relies on two types of data:
 *  - **In-memory state**: The value of `currentRawLimits` is stored only in memory.
 *  - **Storage**: Product purchase timestamps are retrieved from `storage.productsByDate`.
 *
 * @property storage The storage instance providing product purchase timestamps.
 */
class LimitsHolder(private val storage: GeneralStorage) {

    // Stored only in memory; must be set again through initLimits.
    private var currentRawLimits: Limits? = null

    /**
     * Retrieves the current raw limits of the application.
     *
     * @return The current `Limits` instance, or `null` if no limits are set.
     */
    val rawLimits: Limits?
        get() = currentRawLimits

    /**
     * Initializes the application's raw limits with the provided `Limits` instance.
     *
     * @param limits The `Limits` object containing the application's limit configurations.
     */
    fun initLimits(limits: Limits) {
        currentRawLimits = limits
        // A null sessionsInterval leaves the session interval set by an earlier call in place;
        // only a present value replaces it.
        limits.sessionsInterval?.let { interval ->
            SessionStateOwner.updateSessionInterval(interval.toMillis())
        }
    }

    /**
     * Checks if any raw limits are currently set.
     *
     * @return `true` if limits are set, otherwise `false`.
     */
    fun hasLimits() = currentRawLimits != null

    /**
     * Resets the current raw limits to `null`.
     */
    fun resetLimits() {
        // Only the raw limits are cleared; the session interval pushed by initLimits stays as it
        // was.
        currentRawLimits = null
    }

    /**
     * Calculates the full active limits for the application.
     *
     * @return A `FullLimitsModel` containing both global and campaign-specific
     * limit data.
     */
    fun getActiveLimits(): FullLimitsModel {
        // Computed once so the interval maxima and the per-type temporary counts below come from
        // the same set of active groups.
        val activeTempPeriodLimits = getActiveTempLimits()

        // An active group without an interval counts as 0.0, so this is null only when no group is
        // active; e.g. groups with 45 and none give 45.0.
        val activeTempGlobalInterval = activeTempPeriodLimits.maxOfOrNull { it.globalIntervalSeconds ?: 0.0 }
        val activeTempInterstitialInterval = activeTempPeriodLimits.maxOfOrNull { it.interstitialIntervalSeconds ?: 0.0 }
        val activeTempRewardedInterstitialInterval = activeTempPeriodLimits.maxOfOrNull { it.rewardedInterstitialIntervalSeconds ?: 0.0 }

        // Every campaign type gets an entry, even with no raw limits set; types without a raw
        // mapping carry only temporary limits.
        val limitsMap = CampaignType.entries.associateWith { campaignType ->
            val current = currentRawLimits?.let { limits -> campaignTypeLimits(limits, campaignType) }
            val temp = activeTempPeriodLimits.mapNotNull { tempLimitGroup ->
                val limit = campaignTypePeriodLimits(tempLimitGroup, campaignType)
                // Groups without a count for this type are left out rather than added with an
                // empty limit.
                if (limit?.count != null) {
                    TempPeriodLimitsModel(
                        limitId = tempLimitGroup.groupId,
                        impressionsPerPeriod = limit.count.toInt()
                    )
                } else null
            }
            FullImpressionLimitsModel(
                globalLimit = current?.globalLimit,
                sessionLimit = current?.sessionLimit,
                dailyLimit = current?.dailyLimit,
                periodLimit = current?.periodLimit,
                periodMinutes = current?.periodInMinutes,
                tempLimits = temp
            )
        }

        // The longer of the raw and temporary intervals wins; e.g. raw 30 and temporary 45 give
        // 45, and the result is null only when both are absent.
        val globalIntervalSeconds = listOfNotNull(currentRawLimits?.globalIntervalSeconds, activeTempGlobalInterval).maxOrNull()
        val interstitialIntervalSeconds = listOfNotNull(currentRawLimits?.interstitialIntervalSeconds, activeTempInterstitialInterval).maxOrNull()
        val rewardedInterstitialIntervalSeconds = listOfNotNull(currentRawLimits?.rewardedInterstitialIntervalSeconds, activeTempRewardedInterstitialInterval).maxOrNull()
        // Temporary groups never change the per-session impression cap.
        val maximumImpressionsPerSession = currentRawLimits?.impressionsPerSession


        return FullLimitsModel(
            globalIntervalSeconds = globalIntervalSeconds,
            interstitialIntervalSeconds = interstitialIntervalSeconds,
            rewardedInterstitialIntervalSeconds = rewardedInterstitialIntervalSeconds,
            impressionsPerSession = maximumImpressionsPerSession,
            campaignTypeLimits = limitsMap
        )
    }

    /**
     * Filters and retrieves temporary limits that include a specific product.
     *
     * @param productId The ID of the product to filter temporary limits by.
     * @return A list of `TemporaryLimitsGroup` objects that include the specified product.
     */
    fun getAllTempLimitsForProduct(productId: String): List<TemporaryLimitsGroup> {
        // Matches on product alone, whether or not the group is active; with no limits set the
        // result is empty.
        return currentRawLimits?.tempLimits?.filter { group ->
            productId in group.getIncludedProducts()
        }.orEmpty()
    }

    /**
     * Retrieves all active temporary limits that are applicable based on
     * product purchase dates and temporary limit periods.
     *
     * @return A list of active `TemporaryLimitsGroup` objects.
     */
    fun getActiveTempLimits(): List<TemporaryLimitsGroup> {
        // Read once per call and shared by every group check below.
        val products = storage.productsByDate
        return currentRawLimits?.tempLimits?.filter { tempLimits ->
            val tempLimitsPeriod = tempLimits.periodOfLimitsInMinutes?.let { TimeUnit.MINUTES.toMillis(it.toLong()) } ?: 0L
            tempLimits.getIncludedProducts().any { productId ->
                val productPurchaseDate = products[productId]
                // Strict comparison: a purchase at T with a 60-minute period stops counting at
                // exactly T + 3,600,000 ms.
                productPurchaseDate != null && productPurchaseDate + tempLimitsPeriod > System.currentTimeMillis()
            }
        }.orEmpty()
    }
}

/**
 * Returns the impression limits configured for the given campaign type, or `null` if there are none.
 */
private fun campaignTypeLimits(limits: Limits, type: CampaignType): ImpressionLimit? {
    // BONUS and LTO_BONUS fall to null here, so they never get raw limits, only temporary ones.
    return when (type) {
        CampaignType.INTERSTITIAL -> limits.interstitialLimits
        CampaignType.INAPP -> limits.inAppLimits
        CampaignType.LTO_INAPP -> limits.ltoInAppLimits
        CampaignType.SUBSCRIPTION -> limits.subscriptionLimits
        CampaignType.LTO_SUBSCRIPTION -> limits.ltoSubscriptionLimits
        CampaignType.CROSS_PROMO -> limits.crossPromoLimits
        CampaignType.LTO_CROSS_PROMO -> limits.ltoCrossPromoLimits
        CampaignType.NOTIFICATION -> limits.notificationLimits
        CampaignType.EXTERNAL -> limits.externalLimits
        CampaignType.LTO_EXTERNAL -> limits.ltoExternalLimits
        CampaignType.RATE_REVIEW -> limits.rateReviewLimits
        else -> null
    }
}

/**
 * Returns the period limits of a temporary limits group for the given campaign type, or `null` if there are none.
 */
private fun campaignTypePeriodLimits(group: TemporaryLimitsGroup, type: CampaignType): ImpressionPeriodLimit? {
    return when (type) {
        CampaignType.INTERSTITIAL -> group.interstitialLimits
        CampaignType.INAPP -> group.inAppLimits
        CampaignType.LTO_INAPP -> group.ltoInAppLimits
        CampaignType.SUBSCRIPTION -> group.subscriptionLimits
        CampaignType.LTO_SUBSCRIPTION -> group.ltoSubscriptionLimits
        CampaignType.CROSS_PROMO -> group.crossPromoLimits
        CampaignType.LTO_CROSS_PROMO -> group.ltoCrossPromoLimits
        CampaignType.NOTIFICATION -> group.notificationLimits
        CampaignType.EXTERNAL -> group.externalLimits
        CampaignType.LTO_EXTERNAL -> group.ltoExternalLimits
        CampaignType.RATE_REVIEW -> group.rateReviewLimits
        CampaignType.BONUS -> group.bonusLimits
        CampaignType.LTO_BONUS -> group.ltoBonusLimits
        else -> null
    }
}
