/*
 * Checks ContentProvider lookups over one content section of four news items, two for each key.
 * Lists keep items that carry every requested tag, and a blank tag is expected to be ignored.
 * Latest and earliest lookups find nothing for key a, whose items lack the needed tag. For key b,
 * only the latest lookup finds an item, the first of its two.
 */
package com.talvotix.sdk.core

import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.utils.JsonFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ContentProviderTest {

    private val provider = ContentProvider().apply {
        content = JsonFacade.fromJson("""{"content": {"news": {"items": [
            {"key": "a", "link": "1", "tags": ["x", "y"]},
            {"key": "a", "link": "2", "tags": ["x"]},
            {"key": "b", "link": "3", "tags": ["latest"]},
            {"key": "b", "link": "4", "tags": ["latest"]}]}}}""", CampaignsContext::class.java)!!.content
    }

    private fun links(list: List<com.talvotix.sdk.model.ContentItem>) = list.map { it.link }

    @Test
    fun itemsNeedEveryTagAndEarliestLatestNeedTheirTagAmongSeveral() {
        assertEquals(listOf("1", "2"), links(provider.getContentList("news", "a", listOf("x", ""))))
        assertEquals(listOf("1"), links(provider.getContentList("news", "a", listOf("x", "y"))))
        assertEquals(emptyList<String>(), links(provider.getContentList("news", "a", listOf("y", "z"))))
        assertNull(provider.getLatestContent("news", "a"))
        assertNull(provider.getEarliestContent("news", "b"))
        assertEquals("3", provider.getLatestContent("news", "b")?.link)
        // A provider whose content was never set returns an empty list rather than failing.
        assertEquals(emptyList<String>(), links(ContentProvider().getContentList("news", "a")))
    }
}
