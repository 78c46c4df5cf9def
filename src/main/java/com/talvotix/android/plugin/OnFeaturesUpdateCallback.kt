/*
 * onUpdate carries no data; read features from TalvotixManager.
 */
package com.talvotix.android.plugin

interface OnFeaturesUpdateCallback {

    fun onUpdate()
}
