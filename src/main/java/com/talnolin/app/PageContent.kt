/*
 * Maps a page key string to one full-screen composable and wires that screen's inputs and
 * callbacks. Most data comes from homeModel and its sub-models, and most actions call back into
 * them. Screen-local UI state lives in MutableState holders supplied by the constructor: the auth
 * page key, the legal document kind and return page, the account legal kind, and notification and
 * health-add bounds. Callbacks write to these holders, and other branches read them back. Most
 * non-auth screens leave through the shared goBack(homeModel, creation, discard). The auth pages
 * instead switch authPage directly between "login", "register", "passwordReset" and "legal".
 */
package com.talnolin.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.talnolin.app.ui.AccountScreen
import com.talnolin.app.ui.CareFormScreen
import com.talnolin.app.ui.CreationFlow
import com.talnolin.app.ui.FinanceDetailScreen
import com.talnolin.app.ui.FinanceFormScreen
import com.talnolin.app.ui.FinanceScreen
import com.talnolin.app.ui.FoodFormScreen
import com.talnolin.app.ui.FoodScreen
import com.talnolin.app.ui.HealthDetailScreen
import com.talnolin.app.ui.HealthFormScreen
import com.talnolin.app.ui.HealthScreen
import com.talnolin.app.ui.HomeScreen
import com.talnolin.app.ui.LegalScreen
import com.talnolin.app.ui.LoginScreen
import com.talnolin.app.ui.NotificationScreen
import com.talnolin.app.ui.PasswordResetScreen
import com.talnolin.app.ui.PetDetailScreen
import com.talnolin.app.ui.PetFormScreen
import com.talnolin.app.ui.PetListScreen
import com.talnolin.app.ui.RegisterScreen
import com.talnolin.app.ui.ReminderDetailScreen
import com.talnolin.app.ui.ReminderFormScreen
import com.talnolin.app.ui.ReminderScreen
import com.talnolin.app.ui.TodayCareScreen

// 根据页面键渲染对应界面；未知页面显示首页。
internal class PageContent(
    private val homeModel: HomeModel,
    private val activity: MainActivity,
    private val creation: CreationFlow,
    private val authPage: MutableState<String>,
    private val legalKind: MutableState<String>,
    private val legalReturn: MutableState<String>,
    private val fusionStatus: State<String>,
    private val fusionBusy: State<Boolean>,
    private val requestFusionPhonePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val accountLegalKind: MutableState<String?>,
    private val discard: MutableState<Boolean>,
    private val healthAddRequest: MutableState<Int>,
    private val healthAddBounds: MutableState<Rect?>,
    private val notice: MutableState<String>,
    private val notificationOpen: MutableState<Boolean>,
    private val notificationBounds: MutableState<Rect?>,
) {
    /**
     * Called as pageContent(page) from composition. Each call runs one when branch and emits
     * exactly one screen, with new callback lambdas built on every recomposition. Reading
     * fusionStatus.value, fusionBusy.value, healthAddRequest.value and notificationOpen.value here
     * subscribes this call to those states, so a change to any of them recomposes the current
     * page. Nullable model data is defaulted only in a few places. The health form and account
     * screens get emptyList() when their pet list is null, while the account petCount stays null
     * through pets?.size.
     */
    @Composable
    operator fun invoke(page: String) {
        // Keys are compared as exact strings, and any unmatched value falls to HomeScreen,
        // including an empty or misspelled key such as "petList". On the health page, onAddStart
        // passes healthAddBounds.value, or Rect.Zero when no bounds have been recorded yet, to
        // creation.openForm, and any notice text from the flow is written to notice. The home
        // page's notifications action sets notificationOpen to true before asking homeModel to
        // load, and the reported bell bounds are stored in notificationBounds.
        when (page) {
            "login" -> LoginScreen(
                busy = homeModel.busy,
                error = homeModel.error,
                notice = homeModel.authNotice,
                onLogin = homeModel::login,
                onRegister = { authPage.value = "register" },
                onOpenLegal = { kind -> legalKind.value = kind; legalReturn.value = "login"; authPage.value = "legal" },
                fusionStatus = fusionStatus.value,
                fusionBusy = fusionBusy.value,
                onFusionAuth = activity.fusionAuthCoordinator?.let { coordinator ->
                    {
                        // 已授予 READ_PHONE_STATE 时直接开始认证，否则先申请权限。
                        if (coordinator.needsPhonePermission(activity)) {
                            // Only the permission request happens here; the launcher's result
                            // callback starts authentication on a grant or reports the denial.
                            requestFusionPhonePermission.launch(Manifest.permission.READ_PHONE_STATE)
                        } else {
                            // Reached only when READ_PHONE_STATE is already granted. The
                            // coordinator is the one captured when this lambda was built. When
                            // activity.fusionAuthCoordinator is null, onFusionAuth and
                            // onFusionCancel are both passed as null, so the login screen gets no
                            // fusion handlers at all.
                            coordinator.start(activity)
                        }
                    }
                },
                onFusionCancel = activity.fusionAuthCoordinator?.let { coordinator -> { coordinator.cancel() } },
                onForgotPassword = { homeModel.clearPasswordResetFeedback(); authPage.value = "passwordReset" },
            )
            "passwordReset" -> PasswordResetScreen(
                busy = homeModel.passwordResetBusy,
                sendingCode = homeModel.passwordResetSendingCode,
                error = homeModel.passwordResetError,
                message = homeModel.passwordResetMessage,
                cooldownUntil = homeModel.passwordResetCooldownUntil,
                onBack = { homeModel.clearPasswordResetFeedback(); authPage.value = "login" },
                onSendCode = homeModel::sendPasswordResetCode,
                onSubmit = homeModel::resetPassword,
            )
            "register" -> RegisterScreen(
                busy = homeModel.busy,
                error = homeModel.error,
                onBack = { authPage.value = "login" },
                onRegister = homeModel::register,
                onOpenLegal = { kind -> legalKind.value = kind; legalReturn.value = "register"; authPage.value = "legal" },
            )
            "legal" -> if (homeModel.signedIn) {
                // Signed-in branch: the document key comes from accountLegalKind, which
                // AccountScreen's onOpenLegal sets. For example, opening "privacy" shows
                // "privacy". Back clears accountLegalKind to null and leaves authPage untouched.
                // If the branch is reached while accountLegalKind is null, "terms" is shown.
                LegalScreen(
                    docKey = accountLegalKind.value ?: "terms",
                    onBack = { accountLegalKind.value = null },
                    load = homeModel.api::legalContent,
                )
            } else {
                // Signed-out branch: login and register each set legalKind and legalReturn before
                // switching authPage to "legal", so back can send the user to the page they came
                // from. For example, opening "terms" from register stores legalKind "terms" and
                // legalReturn "register", and back then sets authPage to "register". The legal
                // page shows whatever legalKind last held, because only those two screens write
                // it.
                LegalScreen(
                    docKey = legalKind.value,
                    onBack = { authPage.value = legalReturn.value },
                    load = homeModel.api::legalContent,
                )
            }
            "pets" -> PetListScreen(
                pets = homeModel.pets, busy = homeModel.petBusy, error = homeModel.petError, canWrite = homeModel.canWrite, permissionKnown = homeModel.permissionKnown,
                onRefresh = homeModel::retryPetList, onHome = homeModel::showHome,
                onPet = homeModel::openDetail,
                onNew = homeModel::addPet,
                // The shell's dock is the navigation, and its add button adds a pet.
                showNavigation = false,
                showInlineAdd = false,
            )
            "todayCare" -> TodayCareScreen(homeModel.todayCare, onBack = { goBack(homeModel, creation, discard) })
            "detail" -> PetDetailScreen(
                data = homeModel.detail, busy = homeModel.petBusy, error = homeModel.petError, canWrite = homeModel.canWrite,
                message = homeModel.message, saving = homeModel.saving, onBack = { goBack(homeModel, creation, discard) },
                onReload = homeModel::reloadDetail, onSwitch = homeModel::switchPet,
                onEdit = homeModel::editPet,
                petPreview = homeModel.detailPreview, onReminders = { homeModel.showReminders(true) },
                healthFocus = homeModel.detailFocus, healthFocusId = homeModel.detailFocusId,
                detailHealth = homeModel.detailHealthRecords, detailWeights = homeModel.detailWeights,
                detailHealthBusy = homeModel.detailHealthBusy, detailHealthError = homeModel.detailHealthError,
                onDetailHealthOpen = homeModel::openDetailHealthRecord,
                onDetailHealthRetry = homeModel::retryDetailHealth,
                canManageSharing = homeModel.detail?.pet?.isCreator == true,
                canReturnHome = homeModel.detail?.pet?.canReturnHome == true,
                onLeaveShare = homeModel::requestLeaveShare,
                onRemoveMember = homeModel::startRemoveMember,
                transferRecipient = homeModel.petTransferRecipient,
                onCreateTransfer = homeModel::createTransfer,
                transferFamilies = homeModel.petTransferFamilies,
                transferFamilyId = homeModel.petTransferFamilyId,
                onCreateFamilyTransfer = homeModel::createFamilyTransfer,
                detailFood = homeModel.detailFoodRecords,
                detailFoodTotal = homeModel.detailFoodTotal,
                detailFoodBusy = homeModel.detailFoodBusy,
                detailFoodError = homeModel.detailFoodError,
                onDetailFoodAdd = homeModel::addDetailFood,
                onDetailFoodOpen = homeModel::openDetailFood,
                timelineItems = homeModel.timeline, timelineBusy = homeModel.timelineBusy, timelineError = homeModel.timelineError,
                onTimelineRetry = homeModel::retryTimeline, onTimelineShowMore = homeModel::showMoreTimeline,
                timelineHasMore = homeModel.timelineHasMore,
                onHealth = { homeModel.showHealth(homeModel.detailId, add = true, fromProfile = true) },
                onRecordWeight = homeModel::recordWeight,
                onDelete = homeModel::deletePet,
            )
            "form" -> PetFormScreen(
                draft = homeModel.draft, errors = homeModel.fieldErrors, error = homeModel.saveError,
                saving = homeModel.saving, canWrite = homeModel.canWrite, avatarUri = homeModel.pendingAvatarUri,
                avatarUploading = homeModel.avatarUploading, onChange = homeModel::updateDraft,
                onSave = homeModel::savePet,
                onAvatarSelected = homeModel::uploadPetAvatar, onAvatarRemoved = homeModel::clearPendingAvatar,
                onBack = { goBack(homeModel, creation, discard) },
            )
            "health" -> HealthScreen(
                data = homeModel.health, globalPetId = homeModel.globalPetId, onPetChange = homeModel::selectHealthPet,
                onBack = { goBack(homeModel, creation, discard) }, onReload = homeModel::reloadHealth,
                addRequest = healthAddRequest.value,
                onAddStart = { fileEntry ->
                    creation.openForm("health", "event", healthAddBounds.value ?: Rect.Zero, { homeModel.startHealthCreate(fileEntry) }) { notice.value = it }
                },
                onPets = homeModel::showPets,
            )
            "reminders" -> ReminderScreen(
                state = homeModel.reminders, onBack = { goBack(homeModel, creation, discard) },
            )
            "careForm" -> CareFormScreen(
                model = homeModel.care,
                onBack = { goBack(homeModel, creation, discard) },
            )
            "foodForm" -> FoodFormScreen(
                model = homeModel.food,
                onBack = { goBack(homeModel, creation, discard) },
            )
            "food" -> FoodScreen(
                model = homeModel.food,
                onBack = { goBack(homeModel, creation, discard) },
            )
            "finance" -> FinanceScreen(
                model = homeModel.finance, selectedPetId = homeModel.finance.selectedPetId,
                onPetChange = homeModel.finance::selectPet, onBack = { goBack(homeModel, creation, discard) },
                onAdd = homeModel::startFinanceCreate,
            )
            "notifications" -> NotificationScreen(
                items = homeModel.notifications, busy = homeModel.notificationsBusy, error = homeModel.notificationsError,
                onBack = { goBack(homeModel, creation, discard) }, onRefresh = homeModel::loadNotifications,
                onRead = homeModel::readNotification, onReadAll = homeModel::readAllNotifications,
                onOpen = homeModel::openNotification,
                canWrite = homeModel.canWriteNotifications,
            )
            "reminderDetail" -> ReminderDetailScreen(
                detail = homeModel.reminders.detail, canWrite = homeModel.reminders.canWrite,
                saving = homeModel.reminders.saving, message = homeModel.reminders.message, error = homeModel.reminders.error,
                onBack = { goBack(homeModel, creation, discard) }, onToggle = homeModel.reminders::completeOrReopen,
                onEdit = homeModel.reminders::edit, onSnooze = homeModel.reminders::postpone, onDelete = homeModel.reminders::remove,
            )
            "reminderForm" -> ReminderFormScreen(
                draft = homeModel.reminders.draft, pets = homeModel.reminders.pets, errors = homeModel.reminders.errors,
                saveError = homeModel.reminders.saveError, saving = homeModel.reminders.saving, canWrite = homeModel.reminders.canWrite,
                onChange = homeModel.reminders::change, onBack = { goBack(homeModel, creation, discard) },
                shouldRequestCalendarPermission = homeModel.reminders::shouldRequestCalendarPermission,
                onSave = homeModel.reminders::save,
            )
            "financeDetail" -> FinanceDetailScreen(
                detail = homeModel.finance.detail, canWrite = homeModel.finance.canWrite,
                saving = homeModel.finance.saving, message = homeModel.finance.message, error = homeModel.finance.error,
                onBack = { goBack(homeModel, creation, discard) }, onEdit = homeModel.finance::edit,
                onDelete = homeModel.finance::remove,
            )
            "financeForm" -> FinanceFormScreen(
                draft = homeModel.finance.draft, categories = homeModel.finance.categories, pets = homeModel.finance.pets,
                errors = homeModel.finance.errors, saveError = homeModel.finance.saveError, saving = homeModel.finance.saving,
                canWrite = homeModel.finance.canWrite, onChange = homeModel.finance::change,
                onBack = { goBack(homeModel, creation, discard) }, onSave = homeModel.finance::save,
            )
            "healthDetail" -> HealthDetailScreen(
                detail = homeModel.health.detail, canWrite = homeModel.health.canWrite,
                saving = homeModel.health.saving, message = homeModel.health.message, error = homeModel.health.error,
                onBack = { goBack(homeModel, creation, discard) }, onEdit = homeModel.health::edit,
                onDelete = homeModel.health::remove,
                onUpdateAttachmentNote = { record, id, note -> homeModel.health.updateAttachmentNote(record, id, note) },
                attachmentNoteBusy = homeModel.health.attachmentNoteBusy,
            )
            "healthForm" -> HealthFormScreen(
                draft = homeModel.health.draft, pets = homeModel.health.pets ?: emptyList(),
                errors = homeModel.health.errors, saveError = homeModel.health.saveError,
                saving = homeModel.health.saving, canWrite = homeModel.health.canWrite,
                onChange = homeModel.health::change,
                onBack = { goBack(homeModel, creation, discard) },
                onSave = homeModel.health::save,
                title = if (homeModel.health.fileEntry) "添加健康文件" else null,
                onAddAttachments = homeModel.health::addAttachments,
                onSetAttachmentNote = homeModel.health::setAttachmentNote,
                onSetOriginalAttachmentNote = homeModel.health::setOriginalAttachmentNote,
                onRemoveAttachment = homeModel.health::removeAttachment,
                onRemovePendingAttachment = homeModel.health::removePendingAttachment,
                saveProgress = homeModel.health.saveProgress,
            )
            "account" -> AccountScreen(
                user = homeModel.user, busy = homeModel.busy, onLogout = homeModel::logout,
                onBack = { goBack(homeModel, creation, discard) }, avatarUri = homeModel.pendingUserAvatarUri, avatarUploading = homeModel.userAvatarBusy,
                avatarError = homeModel.userAvatarError, avatarMessage = homeModel.userAvatarMessage,
                onAvatarSelected = homeModel::uploadUserAvatar, onSaveProfile = homeModel::saveUserProfile,
                family = homeModel.familyData, petCount = homeModel.pets?.size, familyBusy = homeModel.familyBusy, familyError = homeModel.familyError,
                onFamilyReload = homeModel::loadFamily, onFamilyRequestsReload = homeModel::loadFamilyRequests,
                sharedStorage = homeModel.storage, storageBusy = homeModel.storageBusy, onStorageReload = homeModel::loadStorage,
                openJoinRequests = homeModel.openJoinRequests, onRespondJoinRequests = homeModel::respondJoinRequests,
                onGenerateFamilyCode = homeModel::generateFamilyCode,
                familyActivities = homeModel.familyActivities, familyActivityUnread = homeModel.familyActivityUnreadCount,
                familyActivityFilteredUnread = homeModel.familyActivityFilteredUnreadCount,
                familyActivityHasMore = homeModel.familyActivityHasMore,
                familyActivityLoading = homeModel.familyActivityLoading,
                familyActivityTypeFilter = homeModel.familyActivityFilterType, familyActivityPetFilter = homeModel.familyActivityPetFilter,
                familyActivityActorFilter = homeModel.familyActivityActorFilter,
                familyActivityError = homeModel.familyActivitiesError, onOpenFamilyActivity = homeModel::openActivity,
                activityOpeningId = homeModel.activityOpeningId, activityOpenError = homeModel.activityOpenError,
                onFamilyActivityReload = homeModel::loadFamilyActivities,
                onActivityFiltersChange = homeModel::setActivityFilters,
                onLoadMoreActivities = homeModel::loadMoreActivities,
                onActivityFiltersApply = homeModel::applyActivityFilters,
                onFamilyJoin = { code, petIds -> homeModel.joinFamily(code, petIds) },
                familyRequests = homeModel.familyRequests, familyRequestsError = homeModel.familyRequestsError,
                familyPreview = homeModel.familyPreview, familyPreviewCode = homeModel.familyPreviewCode,
                onPreviewFamily = homeModel::previewFamily, onPreviewFamilyCodeChange = homeModel::setFamilyPreviewCode,
                familyMessage = homeModel.familyMessage,
                onFamilyRequestsReviewDecision = { id, decision, pets, confirmed -> homeModel.reviewFamilyRequest(id, decision, pets, confirmed) },
                onConfirmFamilyRequest = homeModel::confirmFamilyRequest,
                onWithdrawFamilyRequest = homeModel::withdrawFamilyRequest,
                pets = homeModel.pets ?: emptyList(),
                pushEnabled = homeModel.pushEnabled,
                onTogglePush = homeModel::savePushEnabled,
                themeMode = homeModel.themeMode, onThemeModeChanged = homeModel::setThemeMode,
                reminderLeadMinutes = homeModel.reminderLeadMinutes, quietStart = homeModel.quietStart, quietEnd = homeModel.quietEnd,
                onSaveNotificationPrefs = { minutes, start, end -> homeModel.saveNotificationPrefs(minutes, start, end) },
                prefsSaving = homeModel.notificationPrefsSaving,
                prefsSaveRevision = homeModel.notificationPrefsSaveRevision,
                calendar = homeModel.calendar,
                actionBusy = homeModel.accountActionBusy, actionError = homeModel.accountActionError,
                actionMessage = homeModel.accountActionMessage, onClearActionFeedback = homeModel::clearAccountActionFeedback,
                onWarm = homeModel::warmAccountSensitive, onChangePassword = homeModel::changePassword,
                onRequestPasswordDelete = homeModel::requestPasswordDelete,
                phoneBindingCooldownUntil = homeModel.phoneBindingCooldownUntil,
                phoneBindingSendingCode = homeModel.phoneBindingSendingCode,
                onSendPhoneBindingCode = homeModel::sendPhoneBindingCode,
                onBindPhone = homeModel::bindPhoneWithCode,
                sessions = homeModel.sessions,
                sessionsBusy = homeModel.sessionsBusy,
                revokingSessionId = homeModel.revokingSessionId,
                onLoadSessions = homeModel::loadSessions,
                onRequestRevokeSession = homeModel::requestRevokeSessionFromAccount,
                footer = { AccountFooter(homeModel) },
                onOpenLegal = { kind -> accountLegalKind.value = kind },
            )
            else -> HomeScreen(
                data = homeModel.data,
                busy = homeModel.busy,
                error = homeModel.error,
                onRefresh = homeModel::reloadHome,
                onComplete = homeModel::completeReminder,
                onPets = homeModel::showPets,
                // The shell's dock is the navigation.
                showNavigation = false,
                onHealth = { homeModel.showHealth() },
                onFood = { homeModel.showFood() },
                onReminders = { homeModel.showReminders() },
                onTodayCare = { homeModel.showTodayCare() },
                onAccount = { homeModel.showAccount() },
                onNotifications = {
                    notificationOpen.value = true
                    homeModel.loadNotificationsOnOpen()
                },
                notificationsOpen = notificationOpen.value,
                onNotificationBounds = { rect -> notificationBounds.value = rect },
                onboardingSkipped = homeModel.onboardingSkipped,
                onSkipOnboarding = homeModel::dismissOnboarding,
                firstRecordDismissed = homeModel.firstRecordDismissed,
                onDismissFirstRecord = homeModel::dismissFirstRecordEntry,
            )
        }
    }
}
