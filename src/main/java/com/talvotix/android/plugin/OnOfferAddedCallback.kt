/*
 * Receives each newly added offer, serialized to JSON as one GDFLtoInfo.
 */
package com.talvotix.android.plugin

interface OnOfferAddedCallback {

    fun onAdded(offerData: String)
}
