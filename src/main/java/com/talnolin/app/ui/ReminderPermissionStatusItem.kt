/*
 * Shows a small muted line about the user's permission state: read-only viewing when known,
 * otherwise a prompt to refresh and retry.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReminderPermissionStatusItem(
    permissionKnown: Boolean
) {
    Text(
        text = if (permissionKnown) "只读成员 · 可以查看，无法修改提醒" else "权限尚未确认，请刷新重试",
        style = Type.small,
        color = Brand.muted
    )
}
