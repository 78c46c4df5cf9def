/*
 * Receives each new session number, delivered on the main thread.
 */
package com.talvotix.android.plugin.callbacks

interface OnSessionChangeCallback {

    fun onChange(state: Int)
}
