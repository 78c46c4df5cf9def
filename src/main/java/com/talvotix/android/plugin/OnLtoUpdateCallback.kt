/*
 * Receives the full active offer list as a JSON array of GDFLtoInfo.
 */
package com.talvotix.android.plugin

interface OnLtoUpdateCallback {

    fun onUpdate(offersData: String)
}
