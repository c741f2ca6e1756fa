/*
 * Builds the root Compose screen for MainActivity and holds the shell's UI state as remembered
 * MutableStates that MainShellContent reads and writes. It keeps the window background and bar
 * icons matched to the theme, and registers two permission launchers. It also sets up back-press
 * handling for auth screens, sheets, the notification panel and the creation flow. The
 * unsaved-changes and notice dialogs are composed after the shell whenever their states are set.
 * goBack is the guarded entry point that checks for saving and unsaved work, and returnBack
 * performs the actual exit. requestInitialPermission runs once, at first composition.
 */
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
import androidx.compose.runtime.MutableState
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
        // SideEffect runs after every successful recomposition, so a change to effectiveDark
        // reaches the decor view and bar icon flags on the next frame.
        activity.window.decorView.setBackgroundColor(
            if (effectiveDark) 0xFF1B1714.toInt() else 0xFFFFF8F2.toInt()
        )
        // Light bar appearance is requested exactly when the theme is not dark.
        windowInsetsController.isAppearanceLightStatusBars = !effectiveDark
        windowInsetsController.isAppearanceLightNavigationBars = !effectiveDark
    }
    // The result is ignored: the app does nothing further here whether or not notification
    // permission is granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Passed to the shell as requestFusionPhonePermission. The safe calls make both outcomes do
    // nothing when the activity has no coordinator.
    val phonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            activity.fusionAuthCoordinator?.start(activity)
        } else {
            activity.fusionAuthCoordinator?.reportPhonePermissionDenied()
        }
    }
    // Keyed on Unit, so it runs once when this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        requestInitialPermission(activity, permissionLauncher)
    }
    // The loader is rebuilt only if a different model instance arrives.
    val imageLoader = remember(model) { PetImageLoader(model) }
    val avatarCache: (String) -> Bitmap? = { value -> model.cachedAvatar(value) }
    // With no coordinator, a remembered constant stands in so the shell still reads a State.
    val authStatus = activity.fusionAuthCoordinator?.status?.collectAsState()
        ?: remember { mutableStateOf("") }
    val authBusy = activity.fusionAuthCoordinator?.busy?.collectAsState()
        ?: remember { mutableStateOf(false) }
    // Drives the discard dialog below. goBack sets it, and every dialog button and the dismiss
    // action clear it.
    val showUnsaved = remember { mutableStateOf(false) }
    val notificationOpen = remember { mutableStateOf(false) }
    val notificationBounds = remember { mutableStateOf<Rect?>(null) }
    // Only "login", "register", "passwordReset" and "legal" are read here; the shell receives the
    // state and may write other values.
    val authScreen = remember { mutableStateOf("login") }
    val legalPage = remember { mutableStateOf("terms") }
    // The auth screen that back from the legal page returns to.
    val legalReturn = remember { mutableStateOf("login") }
    // A non-null value means a sheet is open over the signed-in UI, and it forces the displayed
    // route to "legal".
    val activeSheet = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf("") }
    val healthAddRequest = remember { mutableStateOf(0) }
    val healthAddBounds = remember { mutableStateOf<Rect?>(null) }
    val scope = rememberCoroutineScope()
    val creation = remember(scope) { CreationFlow(scope) }
    val creationAnchor = remember { mutableStateOf<Rect?>(null) }

    val registerBack = !model.signedIn && authScreen.value == "register"
    BackHandler(enabled = registerBack) { authScreen.value = "login" }
    BackHandler(enabled = !model.signedIn && authScreen.value == "passwordReset") {
        model.clearPasswordResetFeedback(); authScreen.value = "login"
    }
    BackHandler(enabled = !model.signedIn && authScreen.value == "legal") { authScreen.value = legalReturn.value }
    BackHandler(enabled = model.signedIn && activeSheet.value != null) { activeSheet.value = null }
    // While notificationsBusy is true the back press is still consumed, but the panel stays open.
    BackHandler(enabled = notificationOpen.value) { if (!model.notificationsBusy) notificationOpen.value = false }
    // Also runs on first composition, and closes the panel after any sign-in or route change
    // unless it is busy.
    LaunchedEffect(model.signedIn, model.route) {
        if (!model.notificationsBusy) notificationOpen.value = false
    }
    // Keying on passwordResetSuccessTick means a successful reset, as well as a sign-out, sends a
    // signed-out user back to login.
    LaunchedEffect(model.signedIn, model.passwordResetSuccessTick) {
        if (!model.signedIn) authScreen.value = "login"
    }
    val creationBack = model.signedIn && activeSheet.value == null && model.route != "home"
    BackHandler(enabled = creationBack) { goBack(model, creation, showUnsaved) }
    // When both creation handlers are enabled, this one wins because it is composed later. With no
    // item chosen yet it just closes the flow, with no unsaved check.
    BackHandler(enabled = creation.active) {
        if (creation.item != null) goBack(model, creation, showUnsaved) else creation.close()
    }
    LaunchedEffect(model.route, creation.item) { checkNonCareCreationLeft(creation, model) }
    LaunchedEffect(model.care.creationSavedTick, model.care.creationSavedEvent) {
        checkCareCreationLeft(creation, model)
    }
    // While creation is active, the shell treats the route it started from as current, so tabs and
    // highlights stay on that origin.
    val activeRoute = if (creation.active) creation.origin else model.route
    val sheetRoute = if (activeSheet.value != null) "legal" else activeRoute
    val routes = MainTabPolicy.routes
    // The navigation bar's bottom inset is converted from pixels to dp: 48 px at density 2.0 gives
    // 24 dp, making bottomBarHeight 108 dp.
    val bottomBarInset = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    val bottomBarHeight = 84.dp + bottomBarInset
    val showTabs = model.signedIn && activeSheet.value == null && activeRoute in routes
    // Wrapped in a lambda so the shell decides where and when to compose the form.
    val creationForm: @Composable () -> Unit = {
        CreationForm(creation, model, showUnsaved).Content()
    }
    CompositionLocalProvider(
        LocalPetImageLoader provides imageLoader,
        LocalPetImageCache provides avatarCache
    ) {
        // dockHeight and systemBottom are passed as plain dp floats through .value.
        MainShellContent(
            flow = creation,
            model = model,
            creationForm = creationForm,
            displayedRoute = sheetRoute,
            dockVisible = showTabs,
            shellRoute = activeRoute,
            mainPages = routes,
            dockHeight = bottomBarHeight.value,
            systemBottom = bottomBarInset.value,
            authPage = authScreen,
            activity = activity,
            legalKind = legalPage,
            legalReturn = legalReturn,
            fusionStatus = authStatus,
            fusionBusy = authBusy,
            requestFusionPhonePermission = phonePermissionLauncher,
            accountLegalKind = activeSheet,
            discard = showUnsaved,
            healthAddRequest = healthAddRequest,
            healthAddBounds = healthAddBounds,
            notice = notice,
            notificationOpen = notificationOpen,
            notificationBounds = notificationBounds,
            addBounds = creationAnchor,
        ).Content()
    }
    // Confirming drops the unsaved edits through model.discard() before leaving through
    // returnBack. The other button only hides the dialog and leaves the edits in place.
    if (showUnsaved.value) AlertDialog(
        onDismissRequest = { showUnsaved.value = false },
        confirmButton = {
            TextButton(onClick = {
                showUnsaved.value = false
                model.discard()
                returnBack(creation, model)
            }) { Text("放弃") }
        },
        dismissButton = { TextButton(onClick = { showUnsaved.value = false }) { Text("继续编辑") } },
        title = { Text("有未保存的更改") },
        text = { Text("现在离开将丢失未保存的内容。") })
    // Messages from the add button, the bottom bar and failed creation forms.
    if (notice.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { notice.value = "" },
        confirmButton = { TextButton(onClick = { notice.value = "" }) { Text("确定") } },
        title = { Text("提示") },
        text = { Text(notice.value) })
}

/**
 * With an active creation and a chosen item, the form is closed through backForm and the callback
 * picks the exit. "care" cancels its creation. Any other item calls model.back() only when
 * creationCancelDestination returns non-null. "food" also finishes food creation after that check.
 * Without an active item, this is a plain model.back().
 */
internal fun returnBack(creation: CreationFlow, model: HomeModel) {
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

internal fun goBack(model: HomeModel, creation: CreationFlow, discard: MutableState<Boolean>) {
    // Back is ignored entirely while anything is saving or a form is already closing.
    if (!model.anySaving && !creation.closingForm) {
        // The care form tracks its own dirty flag, so it is checked alongside model.hasUnsaved;
        // either one shows the discard dialog instead of leaving.
        val careDirty = creation.active && creation.item == "care" && model.care.dirty
        if (!model.hasUnsaved && !careDirty) returnBack(creation, model) else discard.value = true
    }
}

private fun requestInitialPermission(
    activity: MainActivity,
    launcher: ActivityResultLauncher<String>,
) {
    // The != false check treats a missing coordinator like needing phone permission. For example,
    // with fusion auth enabled and no coordinator, the notification request is launched. The
    // coordinator is started only when it exists and reports false.
    if (!BuildConfig.FUSION_AUTH_ENABLED ||
        activity.fusionAuthCoordinator?.needsPhonePermission(activity) != false
    ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    else activity.fusionAuthCoordinator?.start(activity)
}
