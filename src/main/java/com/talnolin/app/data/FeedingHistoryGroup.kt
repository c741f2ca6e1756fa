package com.talnolin.app.data

/**
 * 喂养统计近期历史分组。
 */
data class FeedingHistoryGroup(val date: String, val items: List<Reminder>)
