/*
 * Receives each removed offer, serialized to JSON as one GDFLtoInfo.
 */
package com.talvotix.android.plugin

interface OnOfferRemovedCallback {

    fun onRemoved(offerData: String)
}
