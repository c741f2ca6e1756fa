package com.talnolin.app

import android.Manifest
import android.content.pm.PackageManager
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
     * Used as pageContent(page) from composition. The constructor holds state owned by the caller.
     * Callbacks here only write to those holders, such as authPage, legalKind, notice,
     * notificationOpen and the bounds, and the change appears wherever they are read. This
     * composition reads fusionStatus, fusionBusy, notificationOpen and healthAddRequest through
     * .value, so it recomposes when any of them change.
     */
    @Composable
    operator fun invoke(page: String) {
        when (page) {
            "login" -> LoginScreen(
                busy = homeModel.busy,
                error = homeModel.error,
                authNotice = homeModel.authNotice,
                onLogin = homeModel::login,
                onRegister = { authPage.value = "register" },
                onLegal = { kind -> legalKind.value = kind; legalReturn.value = "login"; authPage.value = "legal" },
                fusionStatus = fusionStatus.value,
                fusionBusy = fusionBusy.value,
                onFusionLogin = activity.fusionAuthCoordinator?.let { coordinator ->
                    {
                        // 已授予 READ_PHONE_STATE 时直接开始认证，否则先申请权限。
                        if (
                            activity.checkSelfPermission(
                                Manifest.permission.READ_PHONE_STATE,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Only the permission request happens here, and authentication does
                            // not start in this branch. The grant or denial goes to the launcher's
                            // own result callback. A user who grants the permission needs that
                            // callback, or a second tap, to reach coordinator.start.
                            requestFusionPhonePermission.launch(Manifest.permission.READ_PHONE_STATE)
                        } else {
                            // Reached only when READ_PHONE_STATE is already granted. The
                            // coordinator is the one captured when this lambda was built. When
                            // activity.fusionAuthCoordinator is null, onFusionLogin and
                            // onFusionCancel are both passed as null, so the login screen gets no
                            // fusion handlers at all.
                            coordinator.start(activity)
                        }
                    }
                },
                onFusionCancel = activity.fusionAuthCoordinator?.let { coordinator -> { coordinator.cancel() } },
                onPasswordReset = { homeModel.clearPasswordResetFeedback(); authPage.value = "passwordReset" },
            )
            "passwordReset" -> PasswordResetScreen(
                busy = homeModel.passwordResetBusy,
                sendingCode = homeModel.passwordResetSendingCode,
                error = homeModel.passwordResetError,
                message = homeModel.passwordResetMessage,
                cooldownUntil = homeModel.passwordResetCooldownUntil,
                onBack = { homeModel.clearPasswordResetFeedback(); authPage.value = "login" },
                onSendCode = homeModel::sendPasswordResetCode,
                onReset = homeModel::resetPassword,
            )
            "register" -> RegisterScreen(
                busy = homeModel.busy,
                error = homeModel.error,
                onLogin = { authPage.value = "login" },
                onRegister = homeModel::register,
                onLegal = { kind -> legalKind.value = kind; legalReturn.value = "register"; authPage.value = "legal" },
            )
            "legal" -> if (homeModel.signedIn) {
                // Signed-in users set accountLegalKind from the account screen. A null kind falls
                // back to "terms". Back clears accountLegalKind to null and leaves authPage,
                // legalKind and legalReturn untouched.
                LegalScreen(
                    kind = accountLegalKind.value ?: "terms",
                    onBack = { accountLegalKind.value = null },
                    openUrl = homeModel::openExternalUrl,
                )
            } else {
                // This is the signed-out flow. Login and register each set legalKind, and set
                // legalReturn to "login" or "register", in the same callback that switches
                // authPage to "legal". Back therefore returns to whichever screen opened this
                // page. Both values stay set afterwards, so a later visit that skips onLegal
                // reuses the last ones.
                LegalScreen(
                    kind = legalKind.value,
                    onBack = { authPage.value = legalReturn.value },
                    openUrl = homeModel::openExternalUrl,
                )
            }
            "pets" -> PetListScreen(
                data = homeModel.pets, busy = homeModel.petBusy, error = homeModel.petError, canWrite = homeModel.canWrite, permissionKnown = homeModel.permissionKnown,
                onRetry = homeModel::retryPetList, onReload = homeModel::loadPetList,
                onOpen = homeModel::openDetail,
                onAdd = homeModel::addPet,
                compact = false,
            )
            "todayCare" -> TodayCareScreen(homeModel.todayCare, onBack = { MainPageState.goBack(homeModel, creation, discard) })
            "detail" -> PetDetailScreen(
                data = homeModel.detail, busy = homeModel.petBusy, error = homeModel.petError, canWrite = homeModel.canWrite,
                message = homeModel.message, saving = homeModel.saving, onBack = { MainPageState.goBack(homeModel, creation, discard) },
                onReload = homeModel::reloadDetail, onSwitch = homeModel::switchPet,
                onEdit = homeModel::editPet,
                reminderPreview = homeModel.detailPreview, onReminders = { homeModel.showReminders(true) },
                healthFocus = homeModel.detailFocus, healthFocusId = homeModel.detailFocusId,
                detailHealth = homeModel.detailHealthRecords, detailWeights = homeModel.detailWeights,
                detailHealthBusy = homeModel.detailHealthBusy, detailHealthError = homeModel.detailHealthError,
                onDetailHealthOpen = homeModel::openDetailHealthRecord,
                onDetailHealthRetry = homeModel::retryDetailHealth,
                canManageSharing = homeModel.detail?.pet?.isCreator == true,
                canPerformAction = homeModel.detail?.pet?.canReturnHome == true,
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
            )
            "form" -> PetFormScreen(
                draft = homeModel.draft, fieldErrors = homeModel.fieldErrors, saveError = homeModel.saveError,
                saving = homeModel.saving, canWrite = homeModel.canWrite, avatarUri = homeModel.pendingAvatarUri,
                avatarUploading = homeModel.avatarUploading, onChange = homeModel::updateDraft,
                onSave = homeModel::savePet,
                onAvatarSelected = homeModel::uploadPetAvatar,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onReview = homeModel::requestReview,
            )
            "health" -> HealthScreen(
                data = homeModel.health, globalPetId = homeModel.globalPetId, onPetChange = homeModel::selectHealthPet,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onReload = homeModel::reloadHealth,
                addRequest = healthAddRequest.value,
                onAddStart = { fileEntry ->
                    creation.openForm("health", "event", healthAddBounds.value, { homeModel.startHealthCreate(fileEntry) }) { notice.value = it }
                },
            )
            "reminders" -> ReminderScreen(
                state = homeModel.reminders, onBack = { MainPageState.goBack(homeModel, creation, discard) },
            )
            "careForm" -> CareFormScreen(
                care = homeModel.care,
                onBack = { MainPageState.goBack(homeModel, creation, discard) },
            )
            "foodForm" -> FoodFormScreen(
                food = homeModel.food,
                onBack = { MainPageState.goBack(homeModel, creation, discard) },
            )
            "food" -> FoodScreen(
                food = homeModel.food,
                onBack = { MainPageState.goBack(homeModel, creation, discard) },
            )
            "finance" -> FinanceScreen(
                state = homeModel.finance, selectedPetId = homeModel.finance.selectedPetId,
                onPetChange = homeModel.finance::selectPet, onBack = { MainPageState.goBack(homeModel, creation, discard) },
                onAdd = homeModel::startFinanceCreate,
            )
            "notifications" -> NotificationScreen(
                state = homeModel.notifications, busy = homeModel.notificationsBusy, error = homeModel.notificationsError,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onReload = homeModel::reloadNotifications,
                onMarkOne = homeModel::markNotificationRead, onMarkAll = homeModel::markAllNotificationsRead,
                onOpen = homeModel::openNotification,
                canWrite = homeModel.canWriteNotifications,
            )
            "reminderDetail" -> ReminderDetailScreen(
                detail = homeModel.reminders.detail, canWrite = homeModel.reminders.canWrite,
                saving = homeModel.reminders.saving, message = homeModel.reminders.message, error = homeModel.reminders.error,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onToggle = homeModel.reminders::toggleActive,
                onEdit = homeModel.reminders::startEdit, onSnooze = homeModel.reminders::snooze, onDelete = homeModel.reminders::delete,
            )
            "reminderForm" -> ReminderFormScreen(
                draft = homeModel.reminders.draft, pets = homeModel.reminders.pets, errors = homeModel.reminders.errors,
                saveError = homeModel.reminders.saveError, saving = homeModel.reminders.saving, canWrite = homeModel.reminders.canWrite,
                onChange = homeModel.reminders::updateDraft, onBack = { MainPageState.goBack(homeModel, creation, discard) },
                onSave = homeModel.reminders::save,
                onReset = homeModel.reminders::resetDraft,
            )
            "financeDetail" -> FinanceDetailScreen(
                detail = homeModel.finance.detail, canWrite = homeModel.finance.canWrite,
                saving = homeModel.finance.saving, message = homeModel.finance.message, error = homeModel.finance.error,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onEdit = homeModel.finance::edit,
                onDelete = homeModel.finance::remove,
            )
            "financeForm" -> FinanceFormScreen(
                draft = homeModel.finance.draft, categories = homeModel.finance.categories, pets = homeModel.finance.pets,
                errors = homeModel.finance.errors, saveError = homeModel.finance.saveError, saving = homeModel.finance.saving,
                canWrite = homeModel.finance.canWrite, onChange = homeModel.finance::change,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onSave = homeModel.finance::save,
            )
            "healthDetail" -> HealthDetailScreen(
                detail = homeModel.health.detail, canWrite = homeModel.health.canWrite,
                saving = homeModel.health.saving, message = homeModel.health.message, error = homeModel.health.error,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, onEdit = homeModel.health::startEdit,
                onDelete = homeModel.health::delete,
                onPrivacy = { record, id, note -> homeModel.health.updateAttachmentNote(record, id, note) },
                privacyBusy = homeModel.health.attachmentNoteBusy,
            )
            "healthForm" -> HealthFormScreen(
                draft = homeModel.health.draft, pets = homeModel.health.pets ?: emptyList(),
                errors = homeModel.health.errors, saveError = homeModel.health.saveError,
                saving = homeModel.health.saving, canWrite = homeModel.health.canWrite,
                onChange = homeModel.health::updateDraft,
                onBack = { MainPageState.goBack(homeModel, creation, discard) },
                onSave = homeModel.health::save,
                title = if (homeModel.health.fileEntry) "添加健康文件" else null,
                onSelectFile = homeModel.health::selectFile,
                onClearFile = homeModel.health::clearFile,
                onRetryFile = homeModel.health::retryFile,
                onFileNoteChange = homeModel.health::setFileNote,
                onFileRename = homeModel.health::renameFile,
                saveProgress = homeModel.health.saveProgress,
            )
            "account" -> AccountScreen(
                user = homeModel.data?.optJSONObject("user"), busy = homeModel.busy, onLogout = homeModel::logout,
                onBack = { MainPageState.goBack(homeModel, creation, discard) }, avatarUri = homeModel.pendingUserAvatarUri, avatarUploading = homeModel.userAvatarBusy,
                avatarError = homeModel.userAvatarError, avatarMessage = homeModel.userAvatarMessage,
                canAwardCredits = homeModel.permissionKnown && homeModel.canWrite, onAvatarSelected = homeModel::uploadUserAvatar,
                onAwardCredits = homeModel::awardPromoterCredits, onAvatarReload = homeModel::loadUserProfile,
                family = homeModel.familyData, petCount = homeModel.pets?.size, familyBusy = homeModel.familyBusy, familyError = homeModel.familyError,
                onFamilyReload = homeModel::loadFamily, onFamilyRequestsReload = homeModel::loadFamilyRequests,
                sharedStorage = homeModel.storage, storageBusy = homeModel.storageBusy, onStorageReload = homeModel::loadStorage,
                openJoinRequests = homeModel.openJoinRequests, onRespondJoinRequests = homeModel::respondJoinRequests,
                onGenerateFamilyCode = homeModel::generateFamilyCode, onExtendFamilyCode = homeModel::extendFamilyCode, onInvalidateFamilyCode = homeModel::invalidateFamilyCode,
                familyActivities = homeModel.familyActivities, familyActivityUnread = homeModel.familyActivityUnreadCount,
                familyActivityFilteredUnread = homeModel.familyActivityFilteredUnreadCount,
                familyActivityPage = homeModel.familyActivityPage, familyActivityHasMore = homeModel.familyActivityHasMore,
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
                onCreateFamily = homeModel::createFamily,
                onUpdateFamily = homeModel::updateFamily,
                onFamilyRequestsReviewDecision = { id, decision, pets, confirmed -> homeModel.reviewFamilyRequest(id, decision, pets, confirmed) },
                onRequestDeleteFamily = homeModel::requestDeleteFamily,
                pets = homeModel.pets ?: emptyList(), onReminders = { homeModel.showReminders() }, onFinance = { homeModel.showFinance() },
                onGenerateBindingCode = homeModel::generateBindingCode,
                pushEnabled = homeModel.pushEnabled,
                onRequestPushPermission = homeModel::requestPushPermission,
                themeMode = homeModel.themeMode, onThemeModeChanged = homeModel::setThemeMode,
                reminderLeadMinutes = homeModel.reminderLeadMinutes, quietStart = homeModel.quietStart, quietEnd = homeModel.quietEnd,
                onSaveNotificationPrefs = { minutes, start, end -> homeModel.saveNotificationPrefs(minutes, start, end) },
                prefsSaving = homeModel.notificationPrefsSaving,
                prefsSaveRevision = homeModel.notificationPrefsSaveRevision,
                actionBusy = homeModel.accountActionBusy, actionError = homeModel.accountActionError,
                actionMessage = homeModel.accountActionMessage, onWarm = homeModel::warmAccountSensitive,
                onRequestPasswordDelete = homeModel::requestPasswordDelete, onRequestPhoneUnbind = homeModel::requestPhoneUnbind,
                phoneBindingCooldownUntil = homeModel.phoneBindingCooldownUntil,
                phoneBindingSendingCode = homeModel.phoneBindingSendingCode,
                onSendPhoneBindingCode = homeModel::sendPhoneBindingCode,
                onBindPhone = homeModel::bindPhoneWithCode,
                sessions = homeModel.sessions,
                sessionsBusy = homeModel.sessionsBusy,
                riskAckDevice = homeModel.riskAckDevice,
                onRiskAck = homeModel::acknowledgeRiskDevice,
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
                onReload = homeModel::reloadHome,
                onBind = homeModel::bind,
                onLogout = homeModel::logout,
                onOpenPets = homeModel::showPetList,
                embedded = false,
                onOpenHealth = { homeModel.showHealth() },
                onOpenFinance = { homeModel.showFinance() },
                onOpenFood = { homeModel.showFood() },
                onOpenReminders = { homeModel.showReminders() },
                onOpenTodayCare = { homeModel.showTodayCare() },
                onOpenAccount = { homeModel.showAccount() },
                onOpenNotifications = {
                    notificationOpen.value = true
                    homeModel.loadNotificationsOnOpen()
                },
                notificationOpen = notificationOpen.value,
                onNotificationBounds = { rect -> notificationBounds.value = rect },
                onboardingSkipped = homeModel.onboardingSkipped,
                onSkipOnboarding = homeModel::dismissOnboarding,
                firstRecordDismissed = homeModel.firstRecordDismissed,
                onDismissCompletion = homeModel::dismissFirstRecordEntry,
            )
        }
    }
}
