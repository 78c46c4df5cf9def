/*
 * Looks up content items by group and content key in a map assigned from outside, optionally
 * filtered by tags, and picks single items tagged earliest or latest.
 */
package com.talvotix.sdk.core

import com.talvotix.sdk.model.ContentGroup
import com.talvotix.sdk.model.ContentItem

internal class ContentProvider {

    /**
     * Stays null until assigned, and while null every lookup gives an empty list or null.
     */
    var content: Map<String, ContentGroup>? = null

    /**
     * Blank tags are ignored, and an item must carry every remaining tag. Tags ["a", " "] keep
     * only items tagged "a"; an all-blank list keeps every key match.
     */
    fun getContentList(groupKey: String, contentKey: String, tags: List<String> = emptyList()): List<ContentItem> {
        val content = content ?: return emptyList()
        val group = content[groupKey] ?: return emptyList()
        return group.items.filter {
            it.key == contentKey
        }.let { items ->
            val tagSet = tags.filter { it.isNotBlank() }.toSet()
            if (tagSet.isNotEmpty()) {
                items.filter {
                    it.tags.containsAll(tagSet)
                }
            } else items
        }
    }

    fun getEarliestContent(groupKey: String, contentKey: String) =
        getContentItem(groupKey, contentKey, TAG_EARLIEST)

    fun getLatestContent(groupKey: String, contentKey: String) =
        getContentItem(groupKey, contentKey, TAG_LATEST)

    /**
     * A sole match is returned whatever its tags. With several matches the first carrying the tag
     * wins, and none gives null.
     */
    private fun getContentItem(groupKey: String, contentKey: String, tag: String) =
        getContentList(groupKey, contentKey).let {
            if(it.size == 1) it.first() else it.firstOrNull { item ->  item.tags.contains(tag) }
        }

    companion object {
        private const val TAG_EARLIEST = "earliest"
        private const val TAG_LATEST = "latest"
    }
}
