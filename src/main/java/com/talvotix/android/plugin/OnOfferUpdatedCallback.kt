/*
 * Receives each updated offer, serialized to JSON as one GDFLtoInfo.
 */
package com.talvotix.android.plugin

interface OnOfferUpdatedCallback {

    fun onUpdated(offerData: String)
}
