/*
 * The text of a system alert creative, where only the title may be left out.
 */
package com.talvotix.sdk.model.internal

internal data class SystemAlertCreative(
        val title: String? = null,
        val message: String,
        val closeBtn: String,
        val actionBtn: String,
        override val attributes: Map<String, Any>
) : Creative()
