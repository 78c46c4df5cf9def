/*
 * onChange passes nothing; the listener must query the current state itself.
 */
package com.talvotix.android.plugin.callbacks

interface OnSubscriptionStatusChangeCallback {

    fun onChange()
}
