/*
 * Draws one notification as a clickable card whose click marks the notification as read, when
 * allowed, and then opens it. NotificationItemContent holds the list and flags and renders the
 * item at the given index. NotificationItem puts a single notification in a one-item list, adapts
 * its id-based read callback, and renders index 0.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.AppNotification

class NotificationItemContent(
    private val items: List<AppNotification>,
    private val busy: Boolean,
    private val canWrite: Boolean,
    private val onRead: (AppNotification) -> Unit,
    private val onOpen: (AppNotification) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Surface(
            onClick = remember(canWrite, onRead, item, onOpen) {
                notificationClick(canWrite, item, onRead, onOpen)
            },
            enabled = !busy,
            shape = RoundedCornerShape(Radius.small),
            color = if (item.unread) Brand.peach else Brand.ground,
            border = BorderStroke(1.dp, Brand.line),
        ) {
            NotificationBody(item)
        }
    }
}

// A click reads the notification when the user may write, then opens it, as on NotificationScreen.
private fun notificationClick(
    canWrite: Boolean,
    item: AppNotification,
    onRead: (AppNotification) -> Unit,
    onOpen: (AppNotification) -> Unit,
): () -> Unit = {
    if (canWrite) onRead(item)
    onOpen(item)
}

// One overlay row: the card above for this single item, read by its id.
@Composable
internal fun LazyItemScope.NotificationItem(
    item: AppNotification,
    busy: Boolean,
    canWrite: Boolean,
    onRead: (String) -> Unit,
    onOpen: (AppNotification) -> Unit,
) {
    // Remembered on onRead so the adapter that passes only the id keeps its identity, which stops
    // the click lambda above from being rebuilt on every recomposition.
    val read: (AppNotification) -> Unit = remember(onRead) { { onRead(it.id) } }
    NotificationItemContent(listOf(item), busy, canWrite, read, onOpen)(this, 0)
}
