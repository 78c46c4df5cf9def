/*
 * Receives a subscribed campaign's GDFCampaignType number and its name on each update.
 */
package com.talvotix.android.plugin

interface OnCampaignUpdateCallback {

    fun onUpdate(type: Int, data: String)
}
