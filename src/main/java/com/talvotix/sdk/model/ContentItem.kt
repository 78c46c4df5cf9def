/*
 * Content entry filled by Gson; reading key throws if the JSON lacked it, while other fields
 * default to null or empty.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class ContentItem {
    @SerializedName("key")
    lateinit var key: String

    @SerializedName("link")
    var link: String? = null

    @SerializedName("previews")
    var previews: List<String> = emptyList()

    @SerializedName("tags")
    var tags: List<String> = emptyList()
}
