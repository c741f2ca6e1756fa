package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.R
import com.talnolin.app.data.AppNotification
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun NotificationScreen(
    items: List<AppNotification>,
    busy: Boolean,
    error: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRead: (String) -> Unit,
    onReadAll: () -> Unit,
    onOpen: (AppNotification) -> Unit,
    canWrite: Boolean,
) {
    val unreadCount = items.count(AppNotification::unread)
    val (unreadItems, readItems) = items.partition { it.unread }
    // Fold state is recreated whenever the list switches between empty and non-empty.
    val readFold = remember(items.isEmpty()) { NotificationReadFold() }
    Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding()) {
        PetPageHeader(
            title = "通知中心",
            onBack = onBack,
            true,
            actions = {
                val showReadAll = unreadCount > 0 && canWrite
                PetPageHeaderAction(
                    icon = if (showReadAll) Icons.Outlined.DoneAll else Icons.Outlined.Refresh,
                    label = if (showReadAll) "全部已读" else "刷新",
                    onClick = if (showReadAll) onReadAll else onRefresh,
                    enabled = !busy,
                )
            },
        )
        if (error.isNotBlank()) ErrorState(error, items.isNotEmpty(), busy, onRefresh, "通知暂时无法读取")
        if (busy && items.isEmpty()) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
        }
        if (!busy && items.isEmpty() && error.isBlank()) {
            EmptyState("还没有通知", "提醒和家庭协作动态会显示在这里", R.drawable.mascot_dog_lying)
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = Space.page, vertical = Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.small),
        ) {
            items(unreadItems, key = { it.id }) { item ->
                NotificationRow(
                    item = item,
                    enabled = !busy,
                    onClick = {
                        if (canWrite) onRead(item.id)
                        onOpen(item)
                    },
                )
            }
            if (readItems.isNotEmpty()) {
                item(key = "read-notifications-toggle") {
                    ReadToggle(readFold, readItems)
                }
                if (readFold.expanded) {
                    items(readItems, key = { it.id }) { item ->
                        NotificationRow(
                            item = item,
                            enabled = !busy,
                            onClick = {
                                if (canWrite) onRead(item.id)
                                onOpen(item)
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(item: AppNotification, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(Radius.card),
        color = if (item.unread) Brand.peach else Brand.surface,
    ) {
        NotificationBody(item)
    }
}

// Icon, title, text, time and the unread dot of one notification, inside its clickable card.
@Composable
internal fun NotificationBody(item: AppNotification) {
    Row(Modifier.padding(Space.page), horizontalArrangement = Arrangement.spacedBy(Space.medium), verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = if (item.type == "REMINDER") Icons.Outlined.NotificationsActive else Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Brand.orange,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
            Text(item.title, style = Type.cardTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.content, style = Type.body, maxLines = 3, overflow = TextOverflow.Ellipsis, color = Brand.muted)
            Text(notificationTime(item.createdAt), style = Type.small, color = Brand.muted)
        }
        if (item.unread) {
            Surface(shape = RoundedCornerShape(50), color = Brand.danger, modifier = Modifier.size(8.dp)) {}
        }
    }
}

// Whether the read notifications are listed below the unread ones; they start folded away.
internal class NotificationReadFold {
    var expanded by mutableStateOf(false)
        private set

    fun toggle() {
        expanded = !expanded
    }
}

@Composable
internal fun ReadToggle(fold: NotificationReadFold, read: List<AppNotification>) {
    TextButton(
        onClick = fold::toggle,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text("已读消息（${read.size}） · ${if (fold.expanded) "收起" else "展开"}", color = Brand.ink)
    }
}

internal fun notificationTime(value: String): String = runCatching {
    OffsetDateTime.parse(value)
        .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
        .format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
}.getOrDefault("刚刚")
