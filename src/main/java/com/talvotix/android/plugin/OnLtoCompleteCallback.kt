package com.talvotix.android.plugin

interface OnLtoCompleteCallback {

    fun onComplete(performedActions: String)
}
