/*
 * Recomputes the active nested campaigns of each subscribed campaign name when a targeting input
 * changes, and pushes changed campaigns to subscribers. Callers register a name and get a filtered
 * view of one shared subject. Status setters, foregrounding, product use and package installs all
 * lead into checkActiveCampaignsUpdate. That check rebuilds the nested list from the last
 * requested original campaign and compares it with the last tracked request. The tracker is
 * updated before each emission, so the next check compares against the new list.
 */
package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

internal class CampaignUpdateHandler(private val context: Context,
                            private val campaignsTracker: CampaignsTracker,
                            private val ltoCampaignManager: LtoCampaignManager,
                            storage: GeneralStorage) {
    /**
     * A PublishSubject has no replay, so subscribers only receive updates emitted after they
     * subscribe.
     */
    private val updateSubject: Subject<Campaign> = PublishSubject.create()

    /**
     * Because this is a set, subscribing the same name twice keeps one entry, and a single
     * unsubscribe removes it for every observer of that name.
     */
    private val activeCampaigns = mutableSetOf<String>()

    /**
     * Each of the four setters below re-runs the check only when the new value differs from the
     * old one; assigning an equal value just stores it.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.fromValue(storage.subscriptionState)
        set(value) {
            val prevStatus = field
            field = value

            if (prevStatus != value) checkActiveCampaignsUpdate()
        }

    var inAppStatus: InAppStatus = InAppStatus.fromValue(storage.inAppStatus)
        set(value) {
            val prevStatus = field
            field = value

            if (prevStatus != value) checkActiveCampaignsUpdate()
        }

    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.fromValue(storage.authorizationStatus)
        set(value) {
            val prevStatus = field
            field = value

            if (prevStatus != value) checkActiveCampaignsUpdate()
        }

    var referrerId: String? = storage.referrerId
        set(value) {
            val prevReferrerId = field
            field = value

            if (prevReferrerId != value) checkActiveCampaignsUpdate()
        }

    fun subscribeCampaignUpdates(campaignName: String): Observable<Campaign> {
        activeCampaigns.add(campaignName)

        // After unsubscribeCampaignUpdates the returned stream stays open, but no more updates are
        // produced for that name since the check loop no longer visits it.
        return updateSubject.filter { it.name == campaignName }
    }

    fun unsubscribeCampaignUpdates(campaignName: String) {
        activeCampaigns.remove(campaignName)
    }

    fun onForeground() = checkActiveCampaignsUpdate()

    fun onProductUsed(productId: String) {
        Logger.log("CampaignUpdateHandler: onProductUsed() productId=$productId")
        checkActiveCampaignsUpdate()
    }

    fun onNewPackageInstall(packageName: String) {
        Logger.log("CampaignUpdateHandler: onNewPackageInstall() packageName=$packageName")
        checkActiveCampaignsUpdate()
    }

    private fun checkActiveCampaignsUpdate() {
        for (campaignName in activeCampaigns) {
            // A name never requested is skipped; the other names are still checked.
            val originalCampaign = campaignsTracker.getLastRequestedOriginalCampaign(campaignName) ?: continue
            val campaignRequest = campaignsTracker.getLastCampaignRequest(campaignName) ?: continue
            val activeNestedCampaigns = getActiveNestedCampaigns(
                    originalCampaign,
                    context,
                    campaignsTracker.nestedCampaignCounter,
                    campaignsTracker.allUsedProducts,
                    subscriptionStatus,
                    inAppStatus,
                    authorizationStatus,
                    referrerId
            )

            // An ILtoCampaign whose nested campaigns have all become inactive is completed by
            // offer name, separately from any update emitted below.
            if (originalCampaign is ILtoCampaign && activeNestedCampaigns.isEmpty()) {
                ltoCampaignManager.completeLtoCampaign(originalCampaign.offerName)
            }

            // Equality of the rebuilt list with the last tracked one decides whether anything
            // changed; for example, if a product use deactivates one of three nested campaigns,
            // the two-item list differs and an update fires.
            if (activeNestedCampaigns != campaignRequest.campaign.nestedCampaigns) {
                val updatedCampaign = originalCampaign.copyCampaign(activeNestedCampaigns)
                val updatedImpression = campaignRequest.copy(campaign = updatedCampaign)
                // Tracking the updated copy first keeps the next check from emitting the same
                // change again.
                campaignsTracker.trackCampaignRequest(updatedImpression)
                Logger.log("CampaignUpdateHandler: update event")
                updateSubject.onNext(updatedCampaign)
            }
        }
    }
}
