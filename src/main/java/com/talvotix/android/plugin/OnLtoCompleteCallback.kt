/*
 * Receives one completed offer, serialized to JSON as a single GDFLtoInfo object.
 */
package com.talvotix.android.plugin

interface OnLtoCompleteCallback {

    fun onComplete(offerData: String)
}
