/*
 * TalvotixManager calls onLoaded after the remote config has loaded.
 */
package com.talvotix.android.plugin

interface OnConfigLoadedCallback {

    fun onLoaded()
}
