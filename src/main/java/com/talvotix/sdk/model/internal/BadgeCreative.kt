/*
 * Holds a badge's display data plus a free-form attribute map that callers decode into a typed
 * object when needed.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.utils.JsonFacade

data class BadgeCreative(
    val tag: String,
    val title: String,
    val labelText: String,
    val resource: CreativeResource,
    val placeholder: String?,
    val hasTimer: Boolean,
    val lastMinutesTimer: Int?,
    val attributes: Map<String, Any>
) {

    fun <T> parsedAttributes(classOfT: Class<T>): T? =
        JsonFacade.createFromMap(attributes, classOfT)

}
