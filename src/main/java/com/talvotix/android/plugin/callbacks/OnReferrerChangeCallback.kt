/*
 * onChange carries no data; a listener learns only that something changed.
 */
package com.talvotix.android.plugin.callbacks

interface OnReferrerChangeCallback {

    fun onChange()
}
