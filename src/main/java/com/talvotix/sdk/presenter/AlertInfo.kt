/*
 * Carries the texts of one alert dialog; the title and the action button label may be null.
 */
package com.talvotix.sdk.presenter

data class AlertInfo(
    val title: String?,
    val message: String,
    val closeBtn: String,
    val actionBtn: String? = null
)
