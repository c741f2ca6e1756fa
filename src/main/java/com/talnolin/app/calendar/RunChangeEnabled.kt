/*
 * Toggles sync for the current identity: enabling requires permission and triggers a rebuild,
 * while disabling only stores the flag and removes nothing.
 */
package com.talnolin.app.calendar

internal suspend fun TalnoLinCalendar.runChangeEnabled(value: Boolean) {
    val s = requireIdentity()
    if (value) {
        check(permitted())
        store.setEnabled(s, true); refreshSettings(); rebuild(s)
    } else {
        store.setEnabled(s, false); refreshSettings()
        message = "已停止同步，已写入的日历事件保留。"
    }
}
