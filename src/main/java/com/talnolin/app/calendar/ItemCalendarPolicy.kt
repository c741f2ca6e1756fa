package com.talnolin.app.calendar

// 未存储时默认值为“开启”。
fun itemCalendarEnabled(stored: Boolean?): Boolean = stored ?: true

// 关闭时不生成事件。
fun <T> itemCalendarEvent(enabled: Boolean, event: () -> T): T? =
    if (enabled) event() else null
