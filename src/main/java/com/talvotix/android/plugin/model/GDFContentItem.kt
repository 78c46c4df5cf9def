/*
 * Flattens an SDK content item into four string fields.
 */
package com.talvotix.android.plugin.model

import com.talvotix.android.plugin.getJsonString
import com.talvotix.sdk.model.ContentItem

class GDFContentItem(val key:String,
							  val link:String,
							  val previews:String,
							  val tags:String)

/**
 * A null link becomes empty; previews and tags pass through getJsonString.
 */
internal fun ContentItem.getMapToGDFContent() : GDFContentItem {
	return GDFContentItem(
		key,
		link ?: "",
		previews.getJsonString(),
		tags.getJsonString()
	)
}
