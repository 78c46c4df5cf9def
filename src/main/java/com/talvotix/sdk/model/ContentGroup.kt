/*
 * Holds a JSON items array; a missing key keeps the empty list.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

internal class ContentGroup {
    @SerializedName("items")
    var items: List<ContentItem> = emptyList()
}
