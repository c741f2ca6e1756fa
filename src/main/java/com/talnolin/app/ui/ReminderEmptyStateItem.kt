/*
 * Shows the empty reminder list with a mascot image, hinting at the add button for writers and at
 * family-arranged items otherwise.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talnolin.app.R

@Composable
internal fun LazyItemScope.ReminderEmptyStateItem(
    canWrite: Boolean
) {
    EmptyState(
        title = "这段时间没有提醒",
        subtitle = if (canWrite) "点击右下角加号，安排宠物或全家的照护事项" else "家人安排的事项会显示在这里",
        imageRes = R.drawable.mascot_dog_lying
    )
}
