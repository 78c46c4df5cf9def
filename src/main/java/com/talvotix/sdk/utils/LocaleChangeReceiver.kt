/*
 * Clears the stored auth token whenever this receiver gets a broadcast; the intent is not
 * inspected, and a null context ends the call.
 */
package com.talvotix.sdk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvotix.sdk.core.GeneralStorage

class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }

        GeneralStorage(context).removeAuthToken()
    }
}
