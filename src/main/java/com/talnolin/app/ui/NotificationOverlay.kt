/*
 * Draws a notification popover over the whole screen, fading and scaling it in and out with the
 * enclosing visibility transition. A copy of the bell button is placed at the anchor rectangle,
 * and the panel is placed just below it. At most eight notifications are shown, split into unread
 * items and a collapsible group of read ones. Every action is passed back to the caller through
 * callbacks, and this code keeps no list state of its own.
 */
package com.talnolin.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.AppNotification

/**
 * The anchor is in pixels, and it is converted to an offset or to dp where it is used. The caller
 * owns the expanded flag and flips it through onToggle.
 */
@Composable
fun AnimatedVisibilityScope.NotificationOverlay(
    items: List<AppNotification>,
    busy: Boolean,
    error: String,
    anchor: Rect,
    expanded: Boolean,
    onClose: () -> Unit,
    onToggle: () -> Unit,
    onRefresh: () -> Unit,
    onRead: (String) -> Unit,
    onReadAll: () -> Unit,
    onOpen: (AppNotification) -> Unit,
    canWrite: Boolean,
    onViewAll: () -> Unit,
) {
    // Springs from 0 to 1 while entering and back to 0 while exiting, so the backdrop and the
    // panel move together.
    val alpha by transition.animateFloat(transitionSpec = { spring() }, label = "notification-expand") {
        if (it == EnterExitState.Visible) 1f else 0f
    }
    val density = LocalDensity.current
    // The unread and read lists split only these first eight items, and both keep the input order.
    val visibleNotifications = items.take(8)
    val unread = visibleNotifications.filter { it.unread }
    val read = visibleNotifications.filter { !it.unread }
    // A new fold object is made whenever the list switches between empty and non-empty or the
    // expanded flag changes, so any state it held starts over.
    val readSection = remember(items.isEmpty(), expanded) { NotificationReadFold() }

    // The backdrop tint tops out at 8% ink. With alpha at .5 it is .04. Any click on it closes the
    // overlay.
    Box(Modifier.fillMaxSize().background(Brand.ink.copy(alpha = .08f * alpha)).clickable(onClick = onClose)) {
        // The bell copy sits at the anchor's top-left pixel, so the real button looks as if it
        // stays in place above the backdrop.
        Surface(
            modifier = Modifier
                .offset { IntOffset(anchor.left.toInt(), anchor.top.toInt()) },
            shape = CircleShape,
            color = Brand.surface,
        ) {
            IconButton(
                onClick = onToggle,
                modifier = with(density) { Modifier.size(anchor.width.toDp(), anchor.height.toDp()) },
            ) {
                Icon(
                    if (expanded) Icons.Filled.Notifications else Icons.Outlined.Notifications,
                    contentDescription = null,
                )
            }
        }
        // The top padding is the anchor's bottom edge in dp plus a small gap, so the panel opens
        // directly under the bell.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(
                    start = Space.page,
                    top = with(density) { anchor.bottom.toDp() + Space.small },
                    end = Space.page,
                )
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    this.alpha = alpha
                    scaleX = .94f + .06f * alpha
                    scaleY = .94f + .06f * alpha
                    // Scales from the top-right corner. At alpha .5 the scale is .97, and at 1 it
                    // is full size.
                    transformOrigin = TransformOrigin(1f, 0f)
                },
            shape = RoundedCornerShape(Radius.card),
            color = Brand.surface,
            shadowElevation = 12.dp,
        ) {
            // Swallows clicks so they do not reach the dismissing backdrop
            Column(Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})) {
                Row(Modifier.fillMaxWidth().padding(start = Space.page, top = Space.medium, end = Space.small), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("通知中心", style = Type.cardTitle)
                        Text("家庭照护动态", color = Brand.muted, style = Type.small)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.tiny)) {
                        if (canWrite) {
                            // Looks at the whole list rather than only the eight shown, so it
                            // stays enabled when the only unread items are past the cut.
                            IconButton(onClick = onReadAll, enabled = !busy && items.any { it.unread }) {
                                ReadAllIcon()
                            }
                        }
                        IconButton(onClick = onRefresh, enabled = !busy) {
                            RefreshIcon()
                        }
                    }
                }
                if (error.isNotBlank()) Text(error, Modifier.padding(Space.page), color = Brand.danger, style = Type.small)
                // The bar appears only while there is nothing to show yet. A refresh with items
                // already loaded just disables the buttons.
                if (busy && items.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
                // The empty message needs all three: not busy, no items and no error.
                if (!busy && items.isEmpty() && error.isBlank()) Text("还没有通知", Modifier.padding(Space.page), color = Brand.muted, style = Type.body)
                LazyColumn(
                    Modifier.heightIn(max = 360.dp),
                    contentPadding = PaddingValues(Space.medium),
                    verticalArrangement = Arrangement.spacedBy(Space.small),
                ) {
                    // Ids serve as lazy keys, so they must be unique across both sections. The
                    // toggle's string key must not clash with them.
                    items(unread, key = { it.id }) { notification ->
                        NotificationItem(notification, busy, canWrite, onRead, onOpen)
                    }
                    // Without read items there is no toggle, and the read rows show only while the
                    // fold reports expanded.
                    if (read.isNotEmpty()) {
                        item(key = "read-notifications-toggle") {
                            ReadToggle(readSection, read)
                        }
                        if (readSection.expanded) {
                            items(read, key = { it.id }) { notification ->
                                NotificationItem(notification, busy, canWrite, onRead, onOpen)
                            }
                        }
                    }
                }
                // The notifications page lists them all.
                TextButton(onViewAll, Modifier.fillMaxWidth()) { Text("查看全部通知") }
            }
        }
    }
}

// The icon buttons carry no label of their own, so the icons name the action.
@Composable
private fun ReadAllIcon() = Icon(Icons.Outlined.DoneAll, contentDescription = "全部已读")

/**
 * The label serves as the button's spoken name.
 */
@Composable
private fun RefreshIcon() = Icon(Icons.Outlined.Refresh, contentDescription = "刷新")
