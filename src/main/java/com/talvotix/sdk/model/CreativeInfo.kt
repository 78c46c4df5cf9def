/*
 * Creative text, button, image and timeout fields filled by Gson from JSON keys that often differ
 * from the property names, such as body into message, key into id and url into pageUrl. Every
 * field defaults to null, so a missing key leaves null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class CreativeInfo {
    @SerializedName("key")
    val id: String? = null

    /**
     * Values are untyped, so Gson picks them, such as Double for JSON numbers, and callers must
     * cast.
     */
    @SerializedName("value")
    var attributes: Map<String, Any>? = null

    @SerializedName("customs")
    var customAttributes: Map<String, Any>? = null

    @SerializedName("lang")
    var language: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("body")
    var message: String? = null

    @SerializedName("close_btn")
    var closeBtn: String? = null

    @SerializedName("action_btn")
    var actionBtn: String? = null

    @SerializedName("portrait")
    var portrait: String? = null

    @SerializedName("landscape")
    var landscape: String? = null

    @SerializedName("close_button_show_timeout")
    var showButtonTimeout: Int? = null

    @SerializedName("url")
    val pageUrl: String? = null
}
