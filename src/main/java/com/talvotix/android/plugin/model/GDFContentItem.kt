package com.talvotix.android.plugin.model

/**
 * previews and tags hold the strings produced by getJsonString.
 */
class GDFContentItem(val key:String,
							  val link:String,
							  val previews:String,
							  val tags:String)
