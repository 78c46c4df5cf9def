/*
 * Default content entry whose four string fields are all lateinit; each throws on read when its
 * key was absent.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class DefaultContentItem {
    @SerializedName("filename")
    lateinit var filename: String

    @SerializedName("image")
    lateinit var image: String

    @SerializedName("name")
    lateinit var name: String

    @SerializedName("type")
    lateinit var type: String
}
