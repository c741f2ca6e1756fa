/*
 * Renders the scrollable account-and-security settings list as one composable: a theme-mode card,
 * then a column of action rows, then optional error and status lines. It keeps no state of its
 * own. Each row either sets a caller-owned MutableState flag, which the caller reads to show a
 * sheet or dialog, or invokes a caller callback. Several rows first reset related input and error
 * states so the overlay opens empty. Whether a row responds depends on the busy, accountActionBusy
 * and avatarBusy flags passed in.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * The MutableState parameters are shared with the caller, so a write in any click handler here
 * recomposes whatever code observes that state.
 */
@Composable
internal fun AccountScreenContent(
    busy: Boolean,
    accountActionBusy: Boolean,
    phoneStatusText: String,
    onClearAccountActionFeedback: () -> Unit,
    settingsOpen: MutableState<Boolean>,
    onLoadSessions: () -> Unit,
    avatarBusy: Boolean,
    accountActionError: String,
    accountActionMessage: String,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
    pushSheet: MutableState<Boolean>,
    calendarSheet: MutableState<Boolean>,
    phoneCode: MutableState<String>,
    phoneCodeError: MutableState<String>,
    phoneBindingSheet: MutableState<Boolean>,
    passwordDialog: MutableState<Boolean>,
    passwordValidationError: MutableState<String>,
    storageSheet: MutableState<Boolean>,
    sessionsSheet: MutableState<Boolean>,
    feedbackText: MutableState<String>,
    feedbackError: MutableState<String>,
    feedbackDialog: MutableState<Boolean>,
    about: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>
) {
    // Padding comes before verticalScroll, so the page margin stays outside the scroll container
    // and the rows scroll inside it.
    Column(
        modifier = Modifier
            .padding(horizontal = Space.page, vertical = Space.medium)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Space.tiny)
    ) {
        Text("账号与安全", modifier = Modifier.padding(bottom = Space.tiny), style = Type.cardTitle)
        // Clip precedes background so the fill takes the rounded corners, and the padding after
        // background puts the inner spacing inside the filled card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.control))
                .background(Brand.ground)
                .padding(horizontal = Space.medium, vertical = Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.small)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.medium)
            ) {
                Surface(
                    shape = RoundedCornerShape(Radius.small),
                    color = Brand.orange.copy(alpha = .10f)
                ) {
                    Icon(
                        Icons.Outlined.LightMode,
                        null,
                        tint = Brand.orange,
                        modifier = Modifier.padding(9.dp).size(20.dp)
                    )
                }
                // weight(1f) gives the text column the width left over after the icon, and
                // maxLines = 1 keeps a long subtitle from growing the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("界面模式", style = Type.body)
                    Text("跟随系统设置，或手动指定", color = Brand.muted, maxLines = 1, style = Type.small)
                }
            }
            // The selector holds no selection of its own: a choice goes straight to
            // onThemeModeChange, and the highlight only moves once the caller passes back a new
            // themeMode.
            ThemeModeSelector(
                selected = themeMode,
                enabled = !busy && !accountActionBusy,
                onSelect = onThemeModeChange
            )
        }
        AccountActionRow(
            title = "推送管理",
            subtitle = "系统推送、提醒提前量与免打扰",
            icon = Icons.Outlined.NotificationsActive,
            enabled = !busy && !accountActionBusy,
            onClick = { pushSheet.value = true }
        )
        AccountActionRow(
            title = "系统日历",
            subtitle = "管理日历同步与清理",
            icon = Icons.Outlined.CalendarMonth,
            enabled = !busy && !accountActionBusy,
            onClick = { calendarSheet.value = true }
        )
        // Before raising the binding-sheet flag, the handler clears the shared action feedback,
        // empties the code and its error so the sheet starts blank, and sets settingsOpen to
        // false.
        AccountActionRow(
            title = "验证手机号",
            subtitle = phoneStatusText,
            icon = Icons.Outlined.Shield,
            enabled = !busy && !accountActionBusy
        ) {
            onClearAccountActionFeedback()
            phoneCode.value = ""
            phoneCodeError.value = ""
            settingsOpen.value = false
            phoneBindingSheet.value = true
        }
        // Both the dialog flag and the cleared validation error are written in the same click, so
        // the dialog never shows a stale error.
        AccountActionRow(
            title = "修改密码",
            subtitle = "更新登录密码",
            icon = Icons.Outlined.Key,
            enabled = !busy && !accountActionBusy
        ) {
            onClearAccountActionFeedback()
            passwordDialog.value = true
            passwordValidationError.value = ""
        }
        // This row and the next three pass enabled = true, so they stay usable while busy or
        // accountActionBusy is set.
        AccountActionRow(
            title = "数据与存储",
            subtitle = "查看本家庭文件占用情况",
            icon = Icons.Outlined.Storage,
            enabled = true,
            onClick = { storageSheet.value = true }
        )
        // The sheet flag is set before onLoadSessions is called, so the sheet opens first and
        // whatever the load produces arrives afterwards.
        AccountActionRow(
            title = "登录设备",
            subtitle = "管理已登录的设备与网页",
            icon = Icons.Outlined.PhoneAndroid,
            enabled = true,
            onClick = {
                sessionsSheet.value = true
                onLoadSessions()
            }
        )
        // The feedback text and error are reset on every open, so a reopened dialog starts empty;
        // unlike the account rows, it leaves the shared action feedback as it is.
        AccountActionRow(
            title = "意见反馈",
            subtitle = "通过邮件反馈问题或建议",
            icon = Icons.Outlined.Email,
            enabled = true
        ) {
            feedbackText.value = ""
            feedbackError.value = ""
            feedbackDialog.value = true
        }
        AccountActionRow(
            title = "关于栖侣",
            subtitle = "版本信息与产品说明",
            icon = Icons.Outlined.Info,
            enabled = true
        ) {
            about.value = true
        }
        // This is the only row that also checks avatarBusy. Like the phone row, it sets
        // settingsOpen to false before raising the confirmation flag.
        AccountActionRow(
            title = "退出登录",
            subtitle = "清除本机登录凭据",
            icon = Icons.AutoMirrored.Outlined.Logout,
            enabled = !busy && !avatarBusy && !accountActionBusy
        ) {
            settingsOpen.value = false
            confirmLogout.value = true
        }
        // Clicking only clears the shared feedback and raises the confirmation flag; nothing is
        // deleted from this composable.
        AccountActionRow(
            title = "注销账号",
            subtitle = "注销不可撤销",
            icon = Icons.Outlined.DeleteOutline,
            destructive = true,
            enabled = !busy && !accountActionBusy
        ) {
            onClearAccountActionFeedback()
            deleteConfirm.value = true
        }
        // Each line is shown only when its string is non-blank, so an empty or whitespace value
        // hides it, and both lines appear together if both are set.
        if (accountActionError.isNotBlank()) Text(accountActionError, color = Brand.danger, style = Type.small)
        if (accountActionMessage.isNotBlank()) Text(accountActionMessage, color = Brand.ink, style = Type.small)
    }
}
