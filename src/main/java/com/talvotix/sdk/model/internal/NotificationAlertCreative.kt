/*
 * Alert creative: optional title, required message and close-button text, attributes.
 */
package com.talvotix.sdk.model.internal

internal data class NotificationAlertCreative(
    val title: String? = null,
    val message: String,
    val closeBtn: String,
    override val attributes: Map<String, Any>,
) : Creative()
