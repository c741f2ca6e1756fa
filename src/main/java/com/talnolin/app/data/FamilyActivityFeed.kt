/*
 * Holds one page of activity JSON objects, unread counts and paging state.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class FamilyActivityFeed(
    val activities: List<JSONObject>,
    val unreadCount: Int,
    val filteredUnreadCount: Int,
    val page: Int,
    val limit: Int,
    val hasMore: Boolean
)
