/*
 * Renders the account page as one scrolling column of profile, family and activity cards with a
 * caller-supplied footer at the end. Every settings sheet and dialog that can open over it is
 * controlled by a boolean MutableState remembered here. AccountScreenContent receives these flags,
 * so its rows can flip them, and each flag drives one `if` block after the column that shows a
 * ModalBottomSheet or AlertDialog. All data comes in as parameters (user and family JSON,
 * activities, sessions, storage) and every change leaves through a callback. The screen itself
 * keeps only drafts, validation messages and open flags. Two effects close sheets in response to
 * outside signals: actionBusy dropping with a message, and prefsSaveRevision changing.
 */
package com.talnolin.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.BuildConfig
import com.talnolin.app.ThemeMode
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.data.JoinRequest
import com.talnolin.app.data.Pet
import com.talnolin.app.data.SUPPORT_EMAIL_CONFIGURED
import com.talnolin.app.data.SessionInfo
import com.talnolin.app.data.StorageSummary
import com.talnolin.app.data.accountPasswordValidation
import com.talnolin.app.data.feedbackIntent
import com.talnolin.app.data.smsCodeValidation
import com.talnolin.app.data.text
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The account page: profile, family (invite code, joining, join requests) and its activity feed.
 * The settings button opens AccountScreenContent's rows in a sheet; every sheet and dialog those
 * rows open is a state held here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    user: JSONObject?,
    busy: Boolean,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    avatarUri: Uri?,
    avatarUploading: Boolean,
    avatarError: String,
    avatarMessage: String,
    onAvatarSelected: (Uri) -> Unit,
    onSaveProfile: (String, String) -> Unit,
    family: JSONObject?,
    petCount: Int?,
    familyBusy: Boolean,
    familyError: String,
    familyMessage: String,
    onFamilyReload: () -> Unit,
    onGenerateFamilyCode: () -> Unit,
    familyPreview: JSONObject?,
    familyPreviewCode: String,
    onPreviewFamily: (String) -> Unit,
    onPreviewFamilyCodeChange: (String) -> Unit,
    onFamilyJoin: (String, List<String>) -> Unit,
    pets: List<Pet>,
    openJoinRequests: Boolean,
    onRespondJoinRequests: (Boolean) -> Unit,
    familyRequests: List<JoinRequest>,
    familyRequestsError: String,
    onFamilyRequestsReload: () -> Unit,
    onFamilyRequestsReviewDecision: (String, String, Map<String, String>, Boolean) -> Unit,
    onConfirmFamilyRequest: (String) -> Unit,
    onWithdrawFamilyRequest: (String) -> Unit,
    familyActivities: List<JSONObject>,
    familyActivityUnread: Int,
    familyActivityFilteredUnread: Int,
    familyActivityHasMore: Boolean,
    familyActivityLoading: Boolean,
    familyActivityTypeFilter: String,
    familyActivityPetFilter: String,
    familyActivityActorFilter: String,
    familyActivityError: String,
    onFamilyActivityReload: () -> Unit,
    onActivityFiltersChange: (String, String, String) -> Unit,
    onActivityFiltersApply: () -> Unit,
    onLoadMoreActivities: () -> Unit,
    onOpenFamilyActivity: (JSONObject) -> Unit,
    activityOpeningId: String?,
    activityOpenError: String,
    sharedStorage: StorageSummary?,
    storageBusy: Boolean,
    onStorageReload: () -> Unit,
    pushEnabled: Boolean,
    onTogglePush: (Boolean) -> Unit,
    themeMode: String,
    onThemeModeChanged: (String) -> Unit,
    reminderLeadMinutes: Int,
    quietStart: String?,
    quietEnd: String?,
    onSaveNotificationPrefs: (Int, String?, String?) -> Unit,
    prefsSaving: Boolean,
    prefsSaveRevision: Int,
    calendar: TalnoLinCalendar,
    actionBusy: Boolean,
    actionError: String,
    actionMessage: String,
    onClearActionFeedback: () -> Unit,
    onWarm: () -> Unit,
    onChangePassword: (String, String, String) -> Unit,
    onRequestPasswordDelete: (String) -> Unit,
    phoneBindingCooldownUntil: Long,
    phoneBindingSendingCode: Boolean,
    onSendPhoneBindingCode: () -> Unit,
    onBindPhone: (String) -> Unit,
    sessions: List<SessionInfo>,
    sessionsBusy: Boolean,
    revokingSessionId: String?,
    onLoadSessions: () -> Unit,
    onRequestRevokeSession: (String) -> Unit,
    footer: @Composable () -> Unit,
    onOpenLegal: (String) -> Unit,
) {
    // Used for the notification permission check, for formatting file sizes in the storage sheet
    // and for starting the feedback mail activity.
    val context = LocalContext.current
    // Passed on as a MutableState rather than a Boolean, so the settings rows can close the sheet
    // they sit in and open the sibling sheets declared below.
    val settingsOpen = remember { mutableStateOf(false) }
    val pushSheet = remember { mutableStateOf(false) }
    val calendarSheet = remember { mutableStateOf(false) }
    // The typed SMS code and its error live here, not inside PhoneBindingContent, so a code
    // survives closing and reopening the binding sheet while this screen stays composed.
    val phoneCode = remember { mutableStateOf("") }
    val phoneCodeError = remember { mutableStateOf("") }
    val phoneBindingSheet = remember { mutableStateOf(false) }
    val passwordDialog = remember { mutableStateOf(false) }
    // Local password-rule message from accountPasswordValidation. The password dialog shows it in
    // preference to the server's actionError.
    val passwordValidationError = remember { mutableStateOf("") }
    val storageSheet = remember { mutableStateOf(false) }
    val sessionsSheet = remember { mutableStateOf(false) }
    // The feedback draft is kept outside the dialog's branch, so text that could not be sent is
    // still there when the dialog is opened again.
    val feedbackText = remember { mutableStateOf("") }
    val feedbackError = remember { mutableStateOf("") }
    val feedbackDialog = remember { mutableStateOf(false) }
    val about = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    // Empty when there is no user yet or the user has no phone.
    val phone = user?.text("phone").orEmpty()
    // Comparing with true makes a null user read as unverified. optBoolean also gives false for a
    // missing key.
    val phoneStatusText = if (user?.optBoolean("phoneVerified") == true) "已验证 $phone" else "未验证，验证后可用于找回账号"

    // A phone or password request that ends without an error has done its work, so its sheet or
    // dialog closes; on an error it stays open with the message.
    LaunchedEffect(actionBusy) {
        // The effect also runs once on first composition, when both flags are already false. After
        // that it fires on each change of actionBusy. When any action finishes cleanly, both the
        // binding sheet and the password dialog are closed, whichever one started the request.
        if (!actionBusy && actionError.isBlank() && actionMessage.isNotBlank()) {
            phoneBindingSheet.value = false
            passwordDialog.value = false
        }
    }
    // Each successful preference save raises the revision, which closes the sheet.
    LaunchedEffect(prefsSaveRevision) { pushSheet.value = false }

    // safeDrawingPadding keeps the header and the scrolling list clear of system bars and cutouts.
    Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding()) {
        // The header has no extra content, only the settings action in its trailing slot.
        PetPageHeader(title = "我的", onBack = onBack, content = {}) {
            PetPageHeaderAction(
                icon = Icons.Outlined.Settings,
                label = "设置",
                onClick = {
                    // Phone and role state are refreshed before the sensitive rows are offered.
                    onWarm()
                    settingsOpen.value = true
                },
            )
        }
        // weight(1f) gives the scrolling column the height left under the header. verticalScroll
        // needs that bounded height inside a fillMaxSize column.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.page, vertical = Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.section),
        ) {
            // Profile inputs pass straight through. Avatar preview and profile drafts are handled
            // inside AccountProfile.
            AccountProfile(user, busy, avatarUri, avatarUploading, avatarError, avatarMessage, onAvatarSelected, onSaveProfile)
            // The badge count is the number of active join requests. Opening only asks the caller
            // through onRespondJoinRequests(true); the panel at the end of this function appears
            // when the caller passes openJoinRequests back as true.
            AccountFamily(
                family, petCount, familyBusy, familyError, familyMessage, onFamilyReload, onGenerateFamilyCode,
                familyPreview, familyPreviewCode, onPreviewFamily, onPreviewFamilyCodeChange, onFamilyJoin, pets,
                familyRequests.count { it.active }, { onRespondJoinRequests(true) },
            )
            // The activity feed is paged and filtered by the caller. This call only forwards state
            // and callbacks.
            AccountActivities(
                family, pets, familyActivities, familyActivityUnread, familyActivityFilteredUnread, familyActivityHasMore,
                familyActivityLoading, familyActivityTypeFilter, familyActivityPetFilter, familyActivityActorFilter,
                familyActivityError, onFamilyActivityReload, onActivityFiltersChange, onActivityFiltersApply,
                onLoadMoreActivities, onOpenFamilyActivity, activityOpeningId, activityOpenError,
            )
            // The footer is inside the scroll, so it sits after the last card instead of staying
            // fixed on screen.
            footer()
        }
    }

    // The sheets and dialogs below are drawn after the page column, so they layer over it.
    if (settingsOpen.value) ModalBottomSheet(onDismissRequest = { settingsOpen.value = false }, containerColor = Brand.surface) {
        // Arguments are positional, and many neighbours share a type (several
        // MutableState<Boolean> and MutableState<String>). Their order must match
        // AccountScreenContent's parameter list exactly, or flags would be silently swapped.
        AccountScreenContent(
            busy, actionBusy, phoneStatusText, onClearActionFeedback, settingsOpen, onLoadSessions, avatarUploading,
            actionError, actionMessage, themeMode, onThemeModeChanged, pushSheet, calendarSheet, phoneCode,
            phoneCodeError, phoneBindingSheet, passwordDialog, passwordValidationError, storageSheet, sessionsSheet,
            feedbackText, feedbackError, feedbackDialog, about, confirmLogout, deleteConfirm,
        )
    }
    // The remembers below sit inside this branch, so they are discarded when the sheet closes.
    if (pushSheet.value) {
        // The drafts start from the saved preferences each time the sheet opens.
        val leadMinutes = remember { mutableStateOf(reminderLeadMinutes) }
        // Quiet hours start enabled only when both ends were saved. One saved end alone counts as
        // off.
        val quietEnabled = remember { mutableStateOf(quietStart != null && quietEnd != null) }
        // The 22:00 and 08:00 defaults give a ready pair when quiet hours are switched on for the
        // first time.
        val quietStartText = remember { mutableStateOf(quietStart ?: "22:00") }
        val quietEndText = remember { mutableStateOf(quietEnd ?: "08:00") }
        val quietError = remember { mutableStateOf("") }
        // The launcher only reacts to a grant. A refusal leaves push as it was and shows nothing.
        val pushPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) onTogglePush(true)
        }
        // Dismissing discards the drafts. Only a save through onSaveNotificationPrefs keeps them.
        ModalBottomSheet(onDismissRequest = { pushSheet.value = false }, containerColor = Brand.surface) {
            // Positional again: quietError is passed between the start and end texts. Keep this
            // order in step with AccountNotificationsContent's signature.
            AccountNotificationsContent(
                busy, actionBusy, prefsSaving, onSaveNotificationPrefs, pushEnabled,
                { enabled ->
                    // Turning push on asks for the notification permission first where the system
                    // requires one; push stays off when it is refused.
                    if (
                        enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) pushPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    else onTogglePush(enabled)
                },
                leadMinutes, quietEnabled, quietStartText, quietError, quietEndText,
            )
            // Shows a failure from the toggle or the save under the sheet's own controls, because
            // the page behind is covered.
            if (actionError.isNotBlank()) Text(actionError, Modifier.padding(horizontal = Space.page), color = Brand.danger, style = Type.small)
        }
    }
    // The calendar sheet has no state of its own here; TalnoLinCalendarSettings works directly on
    // the calendar passed in.
    if (calendarSheet.value) ModalBottomSheet(onDismissRequest = { calendarSheet.value = false }, containerColor = Brand.surface) {
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            Text("系统日历", style = Type.cardTitle)
            TalnoLinCalendarSettings(calendar)
        }
    }
    if (phoneBindingSheet.value) ModalBottomSheet(onDismissRequest = { phoneBindingSheet.value = false }, containerColor = Brand.surface) {
        // Receives the hoisted code and error states plus the cooldown end time from the caller,
        // which decides when resending is allowed.
        PhoneBindingContent(
            phone, phoneCode, phoneCodeError, actionBusy, actionError, actionMessage,
            phoneBindingCooldownUntil, phoneBindingSendingCode, onSendPhoneBindingCode, onBindPhone,
        )
    }
    if (passwordDialog.value) {
        // All three drafts are remembered inside the dialog's branch, so closing the dialog clears
        // the typed passwords and the next opening starts blank.
        var old by remember { mutableStateOf("") }
        var next by remember { mutableStateOf("") }
        var confirmation by remember { mutableStateOf("") }
        // Dismissing is ignored while a request is in flight, so the dialog and its result stay
        // until the request ends.
        AlertDialog(
            onDismissRequest = { if (!actionBusy) passwordDialog.value = false },
            title = { Text("修改密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    // Any edit clears the previous rule message.
                    PasswordField(old, { old = it; passwordValidationError.value = "" }, "当前密码", enabled = !actionBusy)
                    // Every field is disabled while busy, so the values being sent cannot change
                    // under the request.
                    PasswordField(next, { next = it; passwordValidationError.value = "" }, "新密码", enabled = !actionBusy)
                    PasswordField(confirmation, { confirmation = it; passwordValidationError.value = "" }, "确认新密码", enabled = !actionBusy)
                    // The local message wins. For example, a local message of "" and a server
                    // error of "wrong password" shows the server error, and typing anything then
                    // clears only the local one.
                    val error = passwordValidationError.value.ifBlank { actionError }
                    if (error.isNotBlank()) Text(error, color = Brand.danger, style = Type.small)
                }
            },
            confirmButton = {
                PetActionButton("确认修改", loading = actionBusy) {
                    // The rules are shown beside the fields; only a password that passes them is sent.
                    val invalid = accountPasswordValidation(old, next, confirmation)
                    // onChangePassword gets all three values, the confirmation included, even
                    // though they already matched locally.
                    if (invalid != null) passwordValidationError.value = invalid else onChangePassword(old, next, confirmation)
                }
            },
            dismissButton = { PetActionButton("取消", enabled = !actionBusy, secondary = true) { passwordDialog.value = false } },
        )
    }
    // Because the effect lives inside this branch, it is disposed when the sheet closes. Each
    // opening therefore reloads the storage summary once.
    if (storageSheet.value) {
        LaunchedEffect(Unit) { onStorageReload() }
        ModalBottomSheet(onDismissRequest = { storageSheet.value = false }, containerColor = Brand.surface) {
            Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
                Text("数据与存储", style = Type.cardTitle)
                // The bar shows only for a first load. On a refresh the previous figures stay
                // visible without a bar.
                if (storageBusy && sharedStorage == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
                // Sizes go through the platform's short file-size formatter, so units and rounding
                // follow the device locale.
                sharedStorage?.let { storage ->
                    Text("共 ${storage.totalCount} 个文件，占用 ${Formatter.formatShortFileSize(context, storage.totalBytes)}", style = Type.body)
                    // One row per file type, in the order the summary lists them.
                    storage.byType.forEach { entry ->
                        Row(Modifier.fillMaxWidth()) {
                            // Known type keys get a readable name. Unknown keys show as they are,
                            // per storageTypeText.
                            Text(storageTypeText(entry.type), Modifier.weight(1f), style = Type.body)
                            Text("${entry.count} 个 · ${Formatter.formatShortFileSize(context, entry.bytes)}", color = Brand.muted, style = Type.small)
                        }
                    }
                }
                // An error shows only once loading has ended with no summary, so a stale error
                // cannot sit under valid figures.
                if (!storageBusy && sharedStorage == null && actionError.isNotBlank()) Text(actionError, color = Brand.danger, style = Type.small)
            }
        }
    }
    if (sessionsSheet.value) ModalBottomSheet(onDismissRequest = { sessionsSheet.value = false }, containerColor = Brand.surface) {
        // The session list is shown as given; there is no sorting or filtering here.
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            Text("登录设备", style = Type.cardTitle)
            // Three states: a bar while the first load runs, a placeholder once loading ended with
            // nothing, and the list otherwise.
            if (sessionsBusy && sessions.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
            if (!sessionsBusy && sessions.isEmpty()) Text("暂无登录设备", color = Brand.muted, style = Type.body)
            sessions.forEach { session ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // SessionInfo.device defaults to an empty string, and that case falls back to
                    // a generic device label.
                    Text(session.device.ifBlank { "未知设备" }, Modifier.weight(1f), style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // One revoke runs at a time.
                    TextButton(onClick = { onRequestRevokeSession(session.id) }, enabled = revokingSessionId == null) {
                        // SessionRevokeLabel is built with the id being revoked and this row's
                        // session. It is invoked with the TextButton content's RowScope as its
                        // argument.
                        SessionRevokeLabel(revokingSessionId, session)(this)
                    }
                }
            }
            // The revoke outcome is reported through the shared action error and message fields at
            // the bottom of the sheet.
            if (actionError.isNotBlank()) Text(actionError, color = Brand.danger, style = Type.small)
            if (actionMessage.isNotBlank()) Text(actionMessage, color = Brand.ink, style = Type.small)
        }
    }
    // The dialog has no busy state: sending only hands the text to a mail app.
    if (feedbackDialog.value) AlertDialog(
        onDismissRequest = { feedbackDialog.value = false },
        title = { Text("意见反馈") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                // Editing clears the error, so a "not configured" or "no mail app" message does
                // not linger over new text.
                OutlinedTextField(
                    value = feedbackText.value,
                    onValueChange = { feedbackText.value = it; feedbackError.value = "" },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("问题或建议") },
                    minLines = 3,
                )
                // Only shows problems found while trying to open a mail app.
                if (feedbackError.value.isNotBlank()) Text(feedbackError.value, color = Brand.danger, style = Type.small)
            }
        },
        confirmButton = {
            PetActionButton("发送邮件") {
                // The mail app sends it; without a configured address or a mail app the dialog
                // stays open and says why.
                if (!SUPPORT_EMAIL_CONFIGURED) {
                    // Checked before building any intent, so the dialog explains the missing
                    // address instead of starting an empty mail.
                    feedbackError.value = "反馈邮箱暂未配置"
                } else {
                    try {
                        // feedbackIntent builds the intent from the current draft. The draft is
                        // not cleared afterwards.
                        context.startActivity(feedbackIntent(context, feedbackText.value))
                        // Closed only after startActivity returned, so a failure keeps the dialog
                        // open with its message.
                        feedbackDialog.value = false
                    } catch (_: ActivityNotFoundException) {
                        // Thrown when no installed app can handle the intent.
                        feedbackError.value = "未找到可用的邮件应用"
                    }
                }
            }
        },
        dismissButton = { PetActionButton("取消", secondary = true) { feedbackDialog.value = false } },
    )
    // Shows the build's version name and the legal links.
    if (about.value) AlertDialog(
        onDismissRequest = { about.value = false },
        title = { Text("关于栖侣") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                Text("版本 ${BuildConfig.VERSION_NAME}", style = Type.body)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.tiny)) {
                    // The dialog closes before the legal page opens, so the page is not shown
                    // under it.
                    LoginLegalLinks { kind -> about.value = false; onOpenLegal(kind) }
                }
            }
        },
        confirmButton = { PetActionButton("知道了") { about.value = false } },
    )
    // Nothing is sent until the user confirms.
    if (confirmLogout.value) AlertDialog(
        onDismissRequest = { confirmLogout.value = false },
        title = { Text("退出登录？") },
        text = { Text("退出后需要重新登录。") },
        confirmButton = { PetActionButton("退出") { confirmLogout.value = false; onLogout() } },
        dismissButton = { PetActionButton("取消", secondary = true) { confirmLogout.value = false } },
    )
    if (deleteConfirm.value) {
        // The password draft lives inside this branch and is gone once the dialog closes.
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!actionBusy) deleteConfirm.value = false },
            title = { Text("注销账号？") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    Text("注销后账号及其数据将被删除且无法恢复。请输入当前密码确认。")
                    // The field locks while busy, so the sent password and the one on screen stay
                    // the same.
                    PasswordField(password, { password = it }, "当前密码", enabled = !actionBusy)
                    if (actionError.isNotBlank()) Text(actionError, color = Brand.danger, style = Type.small)
                }
            },
            confirmButton = { PetActionButton("注销", loading = actionBusy) { onRequestPasswordDelete(password) } },
            dismissButton = { PetActionButton("取消", enabled = !actionBusy, secondary = true) { deleteConfirm.value = false } },
        )
    }
    // Visible only while the caller reports the panel as open. Dismissing asks the caller to close
    // it rather than changing local state.
    if (openJoinRequests) FamilyRequestsPanel(
        requests = familyRequests,
        userId = user?.text("id").orEmpty(),
        familyId = family?.text("id").orEmpty(),
        role = family?.text("role").orEmpty(),
        busy = familyBusy,
        error = familyRequestsError,
        onDismiss = { onRespondJoinRequests(false) },
        onRetry = onFamilyRequestsReload,
        onReview = onFamilyRequestsReviewDecision,
        onConfirm = onConfirmFamilyRequest,
        onWithdraw = onWithdrawFamilyRequest,
    )
}

/**
 * Shows the avatar, name and contacts, the avatar picker and an inline profile editor. The edit
 * drafts stay local until saved.
 */
@Composable
private fun AccountProfile(
    user: JSONObject?,
    busy: Boolean,
    avatarUri: Uri?,
    avatarUploading: Boolean,
    avatarError: String,
    avatarMessage: String,
    onAvatarSelected: (Uri) -> Unit,
    onSaveProfile: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val nickname = user?.text("nickname").orEmpty()
    val email = user?.text("email").orEmpty()
    // Editing is a local mode. The drafts are filled from the saved values only when the edit
    // button is pressed.
    val editProfile = remember { mutableStateOf(false) }
    val nicknameDraft = remember { mutableStateOf("") }
    val emailDraft = remember { mutableStateOf("") }
    // A picked avatar shows from its prepared file while it uploads, the stored one otherwise.
    val pending = remember(avatarUri) { avatarUri?.let { runCatching { accountAvatarBitmap(context, it) }.getOrNull() } }
    InfoCard("个人资料") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.medium)) {
            // pending is null when nothing is being uploaded or the prepared file could not be
            // decoded.
            if (pending != null) {
                Image(pending.asImageBitmap(), null, Modifier.size(64.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                // Users are drawn with the "OTHER" species, with the stored avatar path and the
                // nickname passed as the name.
                PetAvatar("OTHER", nickname, Modifier.size(64.dp), user?.text("avatar").orEmpty())
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank nickname shows a placeholder rather than an empty title.
                Text(nickname.ifBlank { "未设置昵称" }, style = Type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val phone = user?.text("phone").orEmpty()
                if (phone.isNotBlank()) Text(phone, color = Brand.muted, style = Type.small)
                if (email.isNotBlank()) Text(email, color = Brand.muted, style = Type.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            // The picker gives the slot a launch action and its own busy flag. The button is
            // disabled while the screen is busy, an upload runs or the picker is still working.
            AvatarPicker(!busy && !avatarUploading, onAvatarSelected) { launch, pickerBusy ->
                PetActionButton(launch, enabled = !busy && !avatarUploading && !pickerBusy) {
                    // The label is built from both busy flags and invoked with the button
                    // content's RowScope.
                    AvatarPickButtonLabel(pickerBusy, avatarUploading)(this)
                }
            }
            // The edit button is hidden while editing, so the drafts cannot be reset in the middle
            // of an edit.
            if (!editProfile.value) {
                PetActionButton({
                    // Editing starts from the saved values.
                    nicknameDraft.value = nickname
                    emailDraft.value = email
                    editProfile.value = true
                }, enabled = !busy) { Text("编辑资料") }
            }
        }
        if (avatarError.isNotBlank()) Text(avatarError, color = Brand.danger, style = Type.small)
        if (avatarMessage.isNotBlank()) Text(avatarMessage, color = Brand.muted, style = Type.small)
        if (editProfile.value) {
            OutlinedTextField(nicknameDraft.value, { nicknameDraft.value = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
            // The email keyboard is only an input hint; nothing here checks the address.
            OutlinedTextField(
                emailDraft.value, { emailDraft.value = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                // ProfileSaveButton and ProfileCancelButton are built with the drafts and the edit
                // flag and then invoked at once as composables.
                ProfileSaveButton(onSaveProfile, nicknameDraft, emailDraft, editProfile)()
                ProfileCancelButton(editProfile)()
            }
        }
    }
}

/**
 * Shows the user's family with its invite code, the join-request entry, and a flow for previewing
 * and joining another family by code.
 */
@Composable
private fun AccountFamily(
    family: JSONObject?,
    petCount: Int?,
    familyBusy: Boolean,
    familyError: String,
    familyMessage: String,
    onFamilyReload: () -> Unit,
    onGenerateFamilyCode: () -> Unit,
    familyPreview: JSONObject?,
    familyPreviewCode: String,
    onPreviewFamily: (String) -> Unit,
    onPreviewFamilyCodeChange: (String) -> Unit,
    onFamilyJoin: (String, List<String>) -> Unit,
    pets: List<Pet>,
    activeRequests: Int,
    onOpenRequests: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Set from InviteCodeContent, which receives this flag. Confirming rotation happens in the
    // dialog at the end of this function.
    val confirmRotate = remember { mutableStateOf(false) }
    // Pets chosen to come along; a new preview starts with none.
    var carried by remember(familyPreview) { mutableStateOf(emptySet<String>()) }
    InfoCard("我的家庭") {
        // ErrorState is told whether family data is already loaded and whether a reload is
        // running, plus the retry action and a fallback text.
        if (familyError.isNotBlank()) ErrorState(familyError, family != null, familyBusy, onFamilyReload, "家庭信息暂时无法读取")
        // The bar shows only while nothing is loaded yet. A reload over existing data keeps
        // showing the data.
        if (familyBusy && family == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
        family?.let {
            // A missing members array counts as zero members.
            val members = it.optJSONArray("members")?.length() ?: 0
            Text(it.text("name"), style = Type.cardTitle)
            // A null petCount (not known yet) shows as 0 pets.
            Text("${roleText(it.text("role"))} · $members 位成员 · ${petCount ?: 0} 只宠物", color = Brand.muted, style = Type.small)
            val invite = it.text("inviteCode")
            // The invite block appears only when the family JSON carries a code.
            if (invite.isNotBlank()) InviteCodeContent(clipboard, invite, context, familyBusy, confirmRotate)
        }
        // Always enabled, so requests can be reviewed even without a family. For example,
        // activeRequests = 2 gives the subtitle "2 条进行中".
        AccountActionRow(
            title = "入家申请",
            subtitle = if (activeRequests > 0) "$activeRequests 条进行中" else "查看加入家庭的申请",
            icon = Icons.Outlined.GroupAdd,
            enabled = true,
            onClick = onOpenRequests,
        )
        Text("加入其他家庭", style = Type.body)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            // The code field is fully controlled by the caller: both the value and each edit go
            // through parameters.
            OutlinedTextField(
                familyPreviewCode, onPreviewFamilyCodeChange, Modifier.weight(1f),
                enabled = !familyBusy, label = { Text("邀请码") }, singleLine = true,
            )
            // Disabled for a blank code or while a family call runs.
            PetActionButton("查看", enabled = !familyBusy && familyPreviewCode.isNotBlank()) { onPreviewFamily(familyPreviewCode) }
        }
        // The preview JSON has a nested family object (name, memberCount) and an owner object
        // (nickname). Any missing part shows as empty text or 0.
        familyPreview?.let { preview ->
            val target = preview.optJSONObject("family")
            Text(
                "${target?.text("name").orEmpty()} · 主人 ${preview.optJSONObject("owner")?.text("nickname").orEmpty()} · ${target?.optInt("memberCount") ?: 0} 位成员",
                style = Type.body,
            )
            // The pet chooser appears only when the user has pets. Choosing none is allowed.
            if (pets.isNotEmpty()) {
                Text("选择一起迁入的宠物（可不选）", color = Brand.muted, style = Type.small)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    // Each chip toggles its pet id in and out of carried.
                    pets.forEach { pet ->
                        FilterChip(
                            selected = pet.id in carried,
                            onClick = { carried = if (pet.id in carried) carried - pet.id else carried + pet.id },
                            label = { FilterChipLabel(pet.name) },
                            enabled = !familyBusy,
                        )
                    }
                }
            }
            // Joining uses the code in the field now, which may have been edited after the
            // preview.
            PetActionButton("申请加入", Modifier.fillMaxWidth(), enabled = !familyBusy) {
                // Mapping over pets and filtering by carried keeps the pets' list order and drops
                // ids of pets no longer listed. For example, pets [a, b, c] with carried {c, a}
                // sends [a, c].
                onFamilyJoin(familyPreviewCode, pets.map(Pet::id).filter { it in carried })
            }
        }
        // The family result message shows at the end of the card, after the join controls.
        if (familyMessage.isNotBlank()) Text(familyMessage, color = Brand.ink, style = Type.small)
    }
    // The flag is cleared before the rotation request is made, so the dialog closes at once.
    if (confirmRotate.value) AlertDialog(
        onDismissRequest = { confirmRotate.value = false },
        title = { Text("更换邀请码？") },
        text = { Text("更换后旧邀请码立即失效。") },
        confirmButton = { PetActionButton("更换") { confirmRotate.value = false; onGenerateFamilyCode() } },
        dismissButton = { PetActionButton("取消", secondary = true) { confirmRotate.value = false } },
    )
}

/**
 * Shows the activity feed with unread counts and three filter chips. Each chip opens a selection
 * sheet whose choice is sent to the caller, and the caller loads the list again.
 */
@Composable
private fun AccountActivities(
    family: JSONObject?,
    pets: List<Pet>,
    activities: List<JSONObject>,
    unread: Int,
    filteredUnread: Int,
    hasMore: Boolean,
    loading: Boolean,
    typeFilter: String,
    petFilter: String,
    actorFilter: String,
    error: String,
    onReload: () -> Unit,
    onFiltersChange: (String, String, String) -> Unit,
    onFiltersApply: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (JSONObject) -> Unit,
    openingId: String?,
    openError: String,
) {
    // The empty value means "all types". Each other value is a type key for the filter.
    val types = listOf(
        ActivityFilterOption("", "全部类型"), ActivityFilterOption("PET", "宠物"), ActivityFilterOption("HEALTH_RECORD", "健康"),
        ActivityFilterOption("WEIGHT", "体重"), ActivityFilterOption("REMINDER", "提醒"), ActivityFilterOption("CARE_TASK", "照护"),
        ActivityFilterOption("FOOD", "喂食"), ActivityFilterOption("FINANCE", "账本"), ActivityFilterOption("MEMBER", "成员"),
    )
    // Pet options carry avatar and species, so the chip can show the chosen pet's picture.
    val petOptions = listOf(ActivityFilterOption("", "全部宠物")) + pets.map { ActivityFilterOption(it.id, it.name, it.avatar, it.species) }
    val members = family?.optJSONArray("members")
    // Members are read by index from the JSON array, and entries that are not objects are skipped.
    // Each actor option is keyed by the member's userId, after an "all members" entry with an
    // empty value.
    val actorOptions = listOf(ActivityFilterOption("", "全部成员")) + (0 until (members?.length() ?: 0)).mapNotNull { members?.optJSONObject(it) }
        .map { ActivityFilterOption(it.text("userId"), it.text("nickname"), it.text("avatar")) }
    // Which filter's sheet is open: 0 none, 1 type, 2 pet, 3 member.
    var picking by remember { mutableStateOf(0) }
    InfoCard("家庭动态") {
        // Any non-blank filter counts as filtering, and then both the filtered and the total
        // unread counts are shown.
        val filtered = typeFilter.isNotBlank() || petFilter.isNotBlank() || actorFilter.isNotBlank()
        // For example, a health filter with filteredUnread = 3 and unread = 10 gives "筛选结果 3 条未读 ·
        // 共 10 条未读". With no filter and unread = 0 it says there is nothing unread.
        Text(
            if (filtered) "筛选结果 $filteredUnread 条未读 · 共 $unread 条未读" else if (unread > 0) "$unread 条未读" else "没有未读动态",
            color = Brand.muted,
            style = Type.small,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            // Type chips have no picture; pet and member chips show one once a value is chosen.
            ActivityFilterChip(types, typeFilter, false) { picking = 1 }
            ActivityFilterChip(petOptions, petFilter, true) { picking = 2 }
            ActivityFilterChip(actorOptions, actorFilter, true) { picking = 3 }
        }
        // ErrorState is told whether activities are already listed, so it can tell a failed first
        // load from a failed refresh.
        if (error.isNotBlank()) ErrorState(error, activities.isNotEmpty(), loading, onReload, "家庭动态暂时无法读取")
        if (openError.isNotBlank()) Text(openError, color = Brand.danger, style = Type.small)
        // The empty text needs a finished load with no error, so it never shows next to a failure
        // or during loading.
        if (!loading && activities.isEmpty() && error.isBlank()) Text("还没有家庭动态", color = Brand.muted, style = Type.body)
        activities.forEach { activity ->
            val id = activity.text("id")
            // The row being opened shows a spinner. While any row opens, every row is disabled, so
            // only one open runs at a time.
            ActivityRow(activity, opening = openingId == id, enabled = openingId == null) { onOpen(activity) }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
        // The caller sets hasMore. The button is disabled during any load so pages are not
        // requested twice.
        if (hasMore) PetActionButton("加载更多", Modifier.fillMaxWidth(), enabled = !loading, onClick = onLoadMore)
    }
    // picking 0, or any value outside 1 to 3, gives an empty list, and the empty list hides the
    // sheet.
    val options = when (picking) {
        1 -> types
        2 -> petOptions
        3 -> actorOptions
        else -> emptyList()
    }
    // In these `when` expressions the else branches stand for picking 3, since 0 never gets this
    // far.
    if (options.isNotEmpty()) SelectionSheet(
        title = when (picking) { 1 -> "动态类型"; 2 -> "宠物"; else -> "成员" },
        options = options.map { SelectionOption(it.value, it.label) },
        selected = when (picking) { 1 -> typeFilter; 2 -> petFilter; else -> actorFilter },
        onDismiss = { picking = 0 },
        onSelect = { value ->
            // The chosen filter replaces its own part only, then the first page loads again.
            when (picking) {
                // The other two filters are passed back unchanged, so choosing a pet keeps the
                // current type and member.
                1 -> onFiltersChange(value, petFilter, actorFilter)
                2 -> onFiltersChange(typeFilter, value, actorFilter)
                else -> onFiltersChange(typeFilter, petFilter, value)
            }
            onFiltersApply()
        },
    )
}

// Shows the chosen option, with its picture for pets and members; a blank value is "all".
@Composable
private fun ActivityFilterChip(options: List<ActivityFilterOption>, value: String, pictured: Boolean, onClick: () -> Unit) {
    // An unknown value, for example a pet filter whose pet is no longer listed, falls back to the
    // first entry. first() needs a non-empty list, and each list built above starts with its "all"
    // entry.
    val option = options.firstOrNull { it.value == value } ?: options.first()
    // The chip counts as selected exactly when a specific value is chosen.
    FilterChip(
        selected = value.isNotBlank(),
        onClick = onClick,
        label = { FilterChipLabel(option.label) },
        leadingIcon = if (pictured && value.isNotBlank()) {
            { PetAvatar(option.species, option.label, Modifier.size(18.dp), option.avatar) }
        } else null,
    )
}

/**
 * Draws one activity as a tappable row. Unread rows get the peach background and a red dot.
 */
@Composable
private fun ActivityRow(activity: JSONObject, opening: Boolean, enabled: Boolean, onOpen: () -> Unit) {
    // A missing actor object leaves the avatar and the name empty.
    val actor = activity.optJSONObject("actor")
    // A missing "read" field counts as unread, because optBoolean returns false for it.
    val unread = !activity.optBoolean("read")
    // clip comes before background and clickable, so the fill and the touch ripple both follow the
    // rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.small))
            .background(if (unread) Brand.peach else Brand.ground)
            .clickable(enabled = enabled, onClick = onOpen)
            .padding(Space.medium),
        horizontalArrangement = Arrangement.spacedBy(Space.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PetAvatar("OTHER", actor?.text("nickname").orEmpty(), Modifier.size(36.dp), actor?.text("avatar").orEmpty())
        Column(Modifier.weight(1f)) {
            // Long summaries are cut to two lines.
            Text(activity.text("summary"), style = Type.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${actor?.text("nickname").orEmpty()} · ${notificationTime(activity.text("createdAt"))}", color = Brand.muted, style = Type.small)
        }
        // The spinner takes the dot's place while this activity is opening.
        if (opening) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        else if (unread) Surface(shape = CircleShape, color = Brand.danger, modifier = Modifier.size(8.dp)) {}
    }
}

/**
 * The body of the phone verification sheet: a code field, a resend button with a countdown, and a
 * verify button. Send and verify go to the caller.
 */
@Composable
private fun PhoneBindingContent(
    phone: String,
    code: MutableState<String>,
    codeError: MutableState<String>,
    actionBusy: Boolean,
    actionError: String,
    actionMessage: String,
    cooldownUntil: Long,
    sendingCode: Boolean,
    onSendCode: () -> Unit,
    onBind: (String) -> Unit,
) {
    // now drives the countdown text. It changes only through the effect below, so the screen
    // recomposes once per tick.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Ticks once a second until the resend cooldown has passed, then once more to enable sending.
    LaunchedEffect(cooldownUntil) {
        // The loop restarts whenever cooldownUntil changes, for example after a new code is sent.
        // A cooldown already in the past skips straight to the final update.
        while (cooldownUntil > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
        now = System.currentTimeMillis()
    }
    // Rounds up to whole seconds. For example, 1,500 ms left gives (1500 + 999) / 1000 = 2, so
    // "2s"; 1 ms left still shows 1; 0 or less gives 0 and enables sending.
    val cooldownSeconds = ((cooldownUntil - now + 999) / 1_000).coerceAtLeast(0L)
    Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
        Text("验证手机号", style = Type.cardTitle)
        Text("验证码将发送至 $phone", color = Brand.muted, style = Type.small)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            OutlinedTextField(
                code.value, { code.value = it; codeError.value = "" }, Modifier.weight(1f),
                enabled = !actionBusy, label = { Text("验证码") }, singleLine = true, isError = codeError.value.isNotBlank(),
                supportingText = if (codeError.value.isNotBlank()) {{ Text(codeError.value) }} else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Sending needs no action in flight, no send in progress and a finished countdown. The
            // minimum height lines the button up with the text field.
            TextButton(onClick = onSendCode, enabled = !actionBusy && !sendingCode && cooldownSeconds == 0L, modifier = Modifier.heightIn(min = 52.dp)) {
                // "Sending" wins over the countdown, and the countdown over the normal label.
                Text(when { sendingCode -> "发送中…"; cooldownSeconds > 0 -> "${cooldownSeconds}s"; else -> "获取验证码" })
            }
        }
        PetActionButton("验证", Modifier.fillMaxWidth(), loading = actionBusy) {
            // smsCodeValidation returns a message for an unacceptable code and null otherwise.
            // Only a null result sends the code.
            val invalid = smsCodeValidation(code.value)
            if (invalid != null) codeError.value = invalid else onBind(code.value)
        }
        // Server results show under the controls, separate from the field's own validation text.
        if (actionError.isNotBlank()) Text(actionError, color = Brand.danger, style = Type.small)
        if (actionMessage.isNotBlank()) Text(actionMessage, color = Brand.ink, style = Type.small)
    }
}

/** One tappable settings row: icon, title and subtitle; destructive rows are drawn in the danger colour. */
@Composable
internal fun AccountActionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    enabled: Boolean,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // Destructive rows use the danger colour for the icon; other rows use orange.
    val tint = if (destructive) Brand.danger else Brand.orange
    // clip before clickable keeps the press ripple inside the rounded shape. The 62 dp minimum
    // keeps rows of the same height when a subtitle is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.control))
            .background(Brand.ground)
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 62.dp)
            .padding(horizontal = Space.medium, vertical = Space.small),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.medium),
    ) {
        // The icon's backdrop is its own tint at 10% alpha.
        Surface(shape = RoundedCornerShape(Radius.small), color = tint.copy(alpha = .10f)) {
            Icon(icon, null, tint = tint, modifier = Modifier.padding(9.dp).size(20.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Destructive wins over disabled: a disabled destructive row keeps the danger colour,
            // while other disabled rows turn muted.
            Text(title, style = Type.body, color = if (destructive) Brand.danger else if (enabled) Brand.ink else Brand.muted)
            // The subtitle is limited to one line so every row keeps the same height.
            Text(subtitle, color = Brand.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.small)
        }
    }
}

/**
 * Offers the three theme modes as chips. selected is compared with each ThemeMode value, and
 * onSelect receives the chosen value.
 */
@Composable
internal fun ThemeModeSelector(selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
        // Nothing is highlighted when selected matches none of the three values.
        listOf(ThemeMode.SYSTEM to "跟随系统", ThemeMode.LIGHT to "浅色", ThemeMode.DARK to "深色").forEach { (mode, label) ->
            FilterChip(selected = selected == mode, onClick = { onSelect(mode) }, label = { FilterChipLabel(label) }, enabled = enabled)
        }
    }
}

@Composable
internal fun FilterChipLabel(label: String) {
    // Long chip labels, such as pet names, are cut to a single line.
    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun SaveButtonLabel(saving: Boolean) {
    // Shows the saving label while a save runs.
    Text(if (saving) "保存中…" else "保存")
}

/**
 * Unknown or blank roles fall back to the plain member label.
 */
private fun roleText(role: String) = when (role) {
    "OWNER" -> "主人"
    "ADMIN" -> "管理员"
    "VIEWER" -> "只读成员"
    else -> "成员"
}

/**
 * Unknown storage types are shown by their raw key rather than hidden.
 */
private fun storageTypeText(type: String) = when (type) {
    "user_avatar" -> "用户头像"
    "pet_avatar" -> "宠物头像"
    "health_record" -> "健康附件"
    else -> type
}
