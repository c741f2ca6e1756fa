/*
 * Feeds the home model's notification items, busy flag and error into NotificationOverlay inside
 * an AnimatedVisibilityScope. The open flag and anchor bounds are MutableState owned by the
 * caller, which this panel reads and writes. Opening an item or viewing all sets the open flag to
 * false before calling the model.
 */
package com.talnolin.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.talnolin.app.ui.NotificationOverlay

internal class NotificationPanel(
    private val model: HomeModel,
    private val notificationBounds: MutableState<Rect?>,
    private val notificationOpen: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Until notificationBounds is set, the overlay is anchored at Rect.Zero.
        scope.NotificationOverlay(
            items = model.notifications,
            busy = model.notificationsBusy,
            error = model.notificationsError,
            anchor = notificationBounds.value ?: Rect.Zero,
            expanded = notificationOpen.value,
            onClose = {
                if (!model.notificationsBusy) {
                    // Close and toggle are ignored while the model is busy; closing also refreshes
                    // the unread count.
                    notificationOpen.value = false
                    model.refreshNotificationsUnread()
                }
            },
            onToggle = {
                if (!model.notificationsBusy) {
                    notificationOpen.value = !notificationOpen.value
                    // The flag is flipped first, so this tests the new state: going from closed to
                    // open loads, going from open to closed refreshes the unread count.
                    if (notificationOpen.value) model.loadNotificationsOnOpen() else model.refreshNotificationsUnread()
                }
            },
            onRefresh = model::loadNotifications,
            onRead = model::readNotification,
            onReadAll = model::readAllNotifications,
            onOpen = { item ->
                notificationOpen.value = false
                model.openNotification(item)
            },
            canWrite = model.canWriteNotifications,
            onViewAll = {
                notificationOpen.value = false
                model.showNotifications()
            },
        )
    }
}
