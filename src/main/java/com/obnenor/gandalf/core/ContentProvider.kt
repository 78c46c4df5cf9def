/*
 * Serves content items from a nullable map of groups that callers assign directly; until it is
 * set, every lookup yields an empty list or null. List lookups match an item key and optional
 * tags, and the earliest and latest helpers build on that list.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.ContentGroup
import com.obnenor.gandalf.model.ContentItem

class ContentProvider {
    var content: Map<String, ContentGroup>? = null

    fun getContentList(
        groupKey: String,
        contentKey: String,
        tags: List<String> = emptyList()
    ): List<ContentItem> {
        val group = content?.get(groupKey) ?: return emptyList()
        val items = group.items.filter { it.key == contentKey }

        // Blank tags are dropped and duplicates merged, so passing only blank tags applies no tag
        // filter.
        val checkTags  = tags.filter{ it.isNotBlank() }.toSet()
        if (checkTags.isNotEmpty()) {
            return items.filter { it.tags.containsAll(checkTags) }
        }
        return items
    }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? {
        return getContentItem(groupKey, contentKey, TAG_EARLIEST)
    }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? {
        return getContentItem(groupKey, contentKey, TAG_LATEST)
    }

    private fun getContentItem(groupKey: String, contentKey: String, tag: String): ContentItem? {
        val items = getContentList(groupKey, contentKey)
        // A single match wins regardless of its tags; otherwise the first item with the marker tag
        // is returned, or null if none has it.
        if (items.size == 1) {
            return items.first()
        } else {
            return items.find { it.tags.contains(tag) }
        }
    }

    companion object {
        private const val TAG_EARLIEST = "earliest"
        private const val TAG_LATEST = "latest"
    }
}
