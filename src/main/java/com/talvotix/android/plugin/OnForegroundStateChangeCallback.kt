/*
 * Receives the foreground flag from SessionStateOwner, delivered on the main thread.
 */
package com.talvotix.android.plugin

interface OnForegroundStateChangeCallback {

    fun onChange(state: Boolean)
}
