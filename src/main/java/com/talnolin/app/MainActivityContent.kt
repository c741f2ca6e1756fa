package com.talnolin.app

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import com.talnolin.app.ui.CreationFlow
import com.talnolin.app.ui.LocalPetImageCache
import com.talnolin.app.ui.LocalPetImageLoader
import com.talnolin.app.ui.creationCancelDestination

@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    effectiveDark: Boolean,
    windowInsetsController: WindowInsetsControllerCompat,
    model: HomeModel,
) {
    // Keep the window background and system bar icons in line with the theme.
    SideEffect {
        // The hex literals exceed Int, so toInt() turns them into signed ARGB ints.
        activity.window.decorView.setBackgroundColor(
            if (effectiveDark) 0xFF1B1714.toInt() else 0xFFFFF8F2.toInt()
        )
        // True means dark icons, for the light background.
        windowInsetsController.isAppearanceLightStatusBars = !effectiveDark
        windowInsetsController.isAppearanceLightNavigationBars = !effectiveDark
    }
    // The notification permission result needs no follow-up.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    val phonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            activity.fusionAuthCoordinator?.start(activity)
        } else {
            activity.fusionAuthCoordinator?.reportPhonePermissionDenied()
        }
    }
    LaunchedEffect(Unit) {
        requestInitialPermission(activity, permissionLauncher)
    }
    val imageLoader: suspend (String) -> Bitmap? = { value -> model.loadAvatar(value) }
    val avatarCache: (String) -> Bitmap? = { value -> model.cachedAvatar(value) }
    // With no coordinator, a remembered constant stands in so the delegate still reads a State.
    val authStatus by (activity.fusionAuthCoordinator?.status?.collectAsState()
        ?: remember { mutableStateOf("") })
    val authBusy by (activity.fusionAuthCoordinator?.busy?.collectAsState()
        ?: remember { mutableStateOf(false) })
    var showUnsaved by remember { mutableStateOf(false) }
    var loginServerError by remember { mutableStateOf("") }
    var notifications by remember { mutableStateOf(false) }
    var syncStatusAnchor by remember { mutableStateOf(Rect.Zero) }
    var authScreen by remember { mutableStateOf("login") }
    var legalPage by remember { mutableStateOf("terms") }
    var legalReturn by remember { mutableStateOf("login") }
    var activeSheet by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val creation = remember(scope) { CreationFlow(scope) }
    var creationAnchor by remember { mutableStateOf(Rect.Zero) }
    var highlightIndex by remember { mutableStateOf(0) }
    var highlightBounds by remember { mutableStateOf(Rect.Zero) }

    // Runs inside creation.backForm. Care cancels its own creation. Other items pop the route only
    // when creationCancelDestination gives a destination. Food is finished afterwards in either
    // case.
    fun returnBack() {
        val item = creation.item
        if (creation.active && item != null) {
            creation.backForm {
                if (item == "care") model.care.cancelCreation()
                else if (creationCancelDestination(
                        item,
                        creation.origin,
                        model.route
                    ) != null
                ) model.back()
                if (item == "food") model.food.finishCreation()
            }
        } else model.back()
    }

    fun goBack() {
        // Back is swallowed while anything saves or the form is already closing. A dirty care form
        // in creation counts as unsaved even when model.hasUnsaved is false.
        if (!model.anySaving && !creation.closingForm) {
            val careDirty = creation.active && creation.item == "care" && model.care.dirty
            if (!model.hasUnsaved && !careDirty) returnBack() else showUnsaved = true
        }
    }

    val privateBack = !model.signedIn && authScreen == "register"
    BackHandler(enabled = privateBack) { authScreen = "login" }
    BackHandler(enabled = !model.signedIn && authScreen == "passwordReset") {
        model.clearPasswordResetFeedback(); authScreen = "login"
    }
    BackHandler(enabled = !model.signedIn && authScreen == "legal") { authScreen = legalReturn }
    BackHandler(enabled = model.signedIn && activeSheet != null) { activeSheet = null }
    // While notifications are busy, back is still consumed but the panel stays open.
    BackHandler(enabled = notifications) { if (!model.notificationsBusy) notifications = false }
    // Any sign-in or route change closes notifications, unless they are busy.
    LaunchedEffect(model.signedIn, model.route) {
        if (!model.notificationsBusy) notifications = false
    }
    // The reset tick is a key so a successful password reset reruns this and returns a signed-out
    // user to the login screen.
    LaunchedEffect(model.signedIn, model.passwordResetSuccessTick) {
        if (!model.signedIn) authScreen = "login"
    }
    val creationBack = model.signedIn && activeSheet == null && model.route != "home"
    BackHandler(enabled = creationBack) { goBack() }
    // BackHandlers registered later take priority when enabled, so this one beats creationBack,
    // which beats the notification, sheet and auth handlers above. Keep this order.
    BackHandler(enabled = creation.active) {
        if (creation.item != null) goBack() else creation.close()
    }
    LaunchedEffect(model.route, creation.item) { syncCreationRoute(creation, model) }
    LaunchedEffect(model.care.creationSavedTick, model.care.creationSavedEvent) {
        handleCreationSaved(creation, model)
    }
    // During creation, tabs and root follow the route the flow started from, not model.route.
    val activeRoute = if (creation.active) creation.origin else model.route
    // Any open sheet renders through the legal screen.
    val sheetRoute = if (activeSheet != null) "legal" else activeRoute
    val routes = MainTabPolicy.routes
    val bottomBarInset = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // Bar height plus the system navigation inset, e.g. a 48dp inset gives 132dp.
    val bottomBarHeight = 84.dp + bottomBarInset
    val showTabs = model.signedIn && activeSheet == null && activeRoute in routes
    val creationForm: @Composable () -> Unit = {
        AppContent(
            type = creation.item,
            model = model,
            creationNoMorePets = true,
            onBack = { if (model.hasUnsaved) showUnsaved = true else model.back() },
        )
    }
    CompositionLocalProvider(
        LocalPetImageLoader provides imageLoader,
        LocalPetImageCache provides avatarCache
    ) {
        AppContent(
            type = when {
                !model.signedIn -> "login"
                notifications -> "notis"
                creation.active -> creation.item
                else -> sheetRoute
            },
            signedIn = model.signedIn,
            rootRoute = activeRoute,
            showTabs = showTabs,
            tabRoute = activeRoute,
            tabRoutes = routes,
            tabBottom = bottomBarHeight,
            tabBottomInset = bottomBarInset,
            creationContent = creationForm,
            authScreen = authScreen,
            onAuthScreenChange = { authScreen = it },
            legalPage = activeSheet ?: legalPage,
            onOpenLegal = { page ->
                legalPage = page
                if (model.signedIn) {
                    // Signed in, legal pages open as a sheet. Signed out, they replace the auth
                    // screen and remember where to return.
                    activeSheet = page
                } else {
                    legalReturn = authScreen
                    authScreen = "legal"
                }
            },
            onLegalBack = { if (model.signedIn) activeSheet = null else authScreen = legalReturn },
            onSignIn = model::backendPasswordLogin,
            onPhoneAuthRequest = {
                if (BuildConfig.FUSION_AUTH_ENABLED && !authBusy) {
                    // Fusion state is reset before each attempt. The authBusy check keeps a
                    // running attempt from being restarted.
                    activity.resetFusionAuthState()
                    if (activity.fusionAuthCoordinator?.needsPhonePermission(activity) == true) {
                        // The result lands in phonePermissionLauncher, which starts auth or
                        // reports the denial.
                        phonePermissionLauncher.launch(Manifest.permission.READ_PHONE_NUMBERS)
                    } else {
                        activity.fusionAuthCoordinator?.start(activity)
                    }
                }
            },
            onGoogle = model::backendGoogleLogin,
            onBackendRegister = model::backendRegister,
            onBackendPasswordReset = model::backendPasswordReset,
            phoneBusy = authBusy,
            phoneStatus = authStatus,
            onPhoneClearStatus = {
                activity.fusionAuthCoordinator?.clearStatus()
                loginServerError = ""
            },
            onServerError = { loginServerError = it },
            onBack = { goBack() },
            onOpenNotifications = { notifications = true },
            syncStatus = model.syncStatus,
            syncStatusAnchor = syncStatusAnchor,
            onSyncStatusPress = { syncStatusAnchor = it },
            creationAnchor = creationAnchor,
            onCreationAnchorChange = { creationAnchor = it },
            highlightIndex = highlightIndex,
            onHighlightIndexChange = { highlightIndex = it },
            highlightBounds = highlightBounds,
            onHighlightBoundsChange = { highlightBounds = it },
            onLogout = model::logout,
            onAskChange = { model.ai.input = it },
            onSendAsk = model::sendAsk,
            onStopAsk = model::stopAsk,
            aiMsgs = model.ai.msgs,
            onRetryAsk = model::sendAsk,
            onHome = { model.go("home") },
            onTabChange = { if (it == "seg") model.go("petForm") else model.go(it) },
        )
    }
    // Discarding first clears hasUnsaved, then returnBack leaves without asking again.
    if (showUnsaved) AlertDialog(
        onDismissRequest = { showUnsaved = false },
        confirmButton = {
            TextButton(onClick = {
                showUnsaved = false
                model.discard()
                returnBack()
            }) { Text("放弃") }
        },
        dismissButton = { TextButton(onClick = { showUnsaved = false }) { Text("继续编辑") } },
        title = { Text("有未保存的更改") },
        text = { Text("现在离开将丢失未保存的内容。") })
    if (loginServerError.isNotEmpty()) AlertDialog(
        onDismissRequest = { loginServerError = "" },
        confirmButton = { TextButton(onClick = { loginServerError = "" }) { Text("确定") } },
        title = { Text("提示") },
        text = { Text(loginServerError) })
}

private fun requestInitialPermission(
    activity: MainActivity,
    launcher: ActivityResultLauncher<String>,
) {
    // Notifications are requested when fusion login is off, there is no coordinator, or it still
    // needs the phone permission. Only with the permission already held does fusion auth start at
    // launch.
    if (!BuildConfig.FUSION_AUTH_ENABLED ||
        activity.fusionAuthCoordinator?.needsPhonePermission(activity) != false
    ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    else activity.fusionAuthCoordinator?.start(activity)
}
