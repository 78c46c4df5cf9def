/*
 * Maps a parsed CreativeModel to a Creative variant by switching on its type string, turning most
 * missing text fields into empty strings, missing timeouts into 0 and missing attribute maps into
 * empty maps. Besides attributes, the variants share only an optional creativeId. For a known
 * type, only screen, hardcoded and playable can still yield null, because each of them needs one
 * field to be present.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CreativeBackground
import com.talvotix.sdk.model.CreativeInfo
import com.talvotix.sdk.model.CreativeModel

sealed class Creative {

    /**
     * Defaults to null. CustomCreative overrides it to return its screen id.
     */
    open val creativeId: String? = null
    abstract val attributes: Map<String, Any?>

    companion object {
        // Returns null for unknown types or when a required field is missing
        fun createFromModel(model: CreativeModel): Creative? {
            var creative: Creative? = null

            // Type strings are matched exactly and are case-sensitive. Any other value falls
            // through and leaves creative null.
            when(model.type) {
                "notification_alert" -> {
                    // Title stays nullable here. Message and close button become empty strings
                    // when absent.
                    val title = model.info?.title
                    val message = model.info?.message ?: ""
                    val closeBtn = model.info?.closeBtn ?: ""
                    val attributes = model.info?.customAttributes ?: mapOf()
                    creative = NotificationAlertCreative(title, message, closeBtn, attributes)
                }
                "bundle" -> {
                    val pageUrl = model.info?.pageUrl ?: ""
                    val background = model.background
                    val showButtonTimeout = model.info?.showButtonTimeout ?: 0
                    val attributes = model.info?.customAttributes ?: mapOf()
                    creative = BundleCreative(pageUrl, background, showButtonTimeout, attributes)
                }
                "screen" -> {
                    // Both screen and hardcoded need an id, and nothing is built without one. The
                    // null check also lets the compiler treat model.info as non-null below.
                    if (model.info?.id != null) {
                        val attributes = model.info.customAttributes ?: mapOf()
                        creative = CustomCreative(model.info.id, attributes)
                    }
                }
                "hardcoded" -> {
                    if (model.info?.id != null) {
                        // Unlike every other branch, hardcoded reads info.attributes rather than
                        // info.customAttributes.
                        val attributes = model.info.attributes ?: mapOf()
                        creative = CustomCreative(model.info.id, attributes)
                    }
                }
                "system_alert" -> {
                    val title = model.info?.title
                    val message = model.info?.message ?: ""
                    val closeBtn = model.info?.closeBtn ?: ""
                    val actionBtn = model.info?.actionBtn ?: ""
                    val attributes = model.info?.customAttributes ?: mapOf()
                    creative = SystemAlertCreative(title, message, closeBtn, actionBtn, attributes)
                }
                "image" -> {
                    // Either image URL may be null, and nothing requires at least one of them.
                    val portraitImageUrl = model.info?.portrait
                    val landscapeImageUrl = model.info?.landscape
                    val background = model.background
                    val showButtonTimeout = model.info?.showButtonTimeout ?: 0
                    val attributes = model.info?.customAttributes ?: mapOf()
                    creative = ImageCreative(portraitImageUrl, landscapeImageUrl, background, showButtonTimeout, attributes)
                }
                "no_ui" -> {
                    val attributes = model.info?.customAttributes ?: mapOf()
                    creative = NoUiCreative(attributes)
                }
                "playable" -> {
                    // Playable is the only type that requires pageUrl. Bundle accepts a missing
                    // one and uses an empty string.
                    if (model.info?.pageUrl != null) {
                        val pageUrl = model.info.pageUrl
                        val background = model.background
                        val showButtonTimeout = model.info.showButtonTimeout ?: 0
                        val attributes = model.info.customAttributes ?: mapOf()
                        creative = PlayableCreative(pageUrl, background, showButtonTimeout, attributes)
                    }
                }
            }

            return creative
        }
    }
}
