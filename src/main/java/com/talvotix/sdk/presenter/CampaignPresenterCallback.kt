/*
 * Receives a campaign's presentation events: a click, an impression, a failed impression with a
 * reason, a close button press, and every dialog dismissal.
 */
package com.talvotix.sdk.presenter

import com.talvotix.sdk.model.CampaignType

interface CampaignPresenterCallback {
    fun onCampaignClick(campaign: CampaignType)
    fun onCampaignImpression(campaign: CampaignType)
    fun onCampaignImpressionFail(campaign: CampaignType, error: String)
    fun onCampaignClose(campaign: CampaignType)
    fun onDialogClose()
}
