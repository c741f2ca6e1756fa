/*
 * Builds the app's main shell screen from state handed in by the caller. Until the session is
 * restored it shows a placeholder. After that it hosts a page transition, routed to the displayed
 * route when signed in and to the auth page otherwise. Over the pages sit a sliding bottom dock,
 * an add button, the creation overlay and a notification panel. Many constructor fields are shared
 * MutableState holders that PageContent, ShellBottomBar and NotificationPanel also receive. Writes
 * made here, such as the health add request or a notice message, therefore reach those readers on
 * recomposition.
 */
package com.talnolin.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.FastOutSlowInEasing
import com.talnolin.app.ui.Brand
import com.talnolin.app.ui.CreationFlow
import com.talnolin.app.ui.PageTransition
import com.talnolin.app.ui.RecordFab
import com.talnolin.app.ui.CreationOverlay
import com.talnolin.app.ui.Type

/**
 * Captures all inputs at construction. Content must be called from a composition, and the
 * MutableState fields it writes are the same instances passed to the page, dock and panel
 * builders.
 */
internal class MainShellContent(
    private val flow: CreationFlow,
    private val model: HomeModel,
    private val creationForm: @Composable () -> Unit,
    private val displayedRoute: String,
    private val dockVisible: Boolean,
    private val shellRoute: String,
    private val mainPages: Set<String>,
    private val dockHeight: Float,
    private val systemBottom: Float,
    private val authPage: MutableState<String>,
    private val activity: MainActivity,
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
    private val addBounds: MutableState<Rect?>,
) {
    @Composable
    fun Content() {
        // Turning on testTagsAsResourceId at the root exposes test tags as resource ids for UI
        // automation across the whole shell.
        Box(
            Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true },
        ) {
            // Holds everything except the creation overlay and notification panel. While a
            // creation flow is active, clearAndSetSemantics empties this subtree's semantics, so
            // accessibility services only reach the overlay above it.
            Box(
                Modifier
                    .fillMaxSize()
                    .then(if (flow.active) Modifier.clearAndSetSemantics {} else Modifier),
            ) {
                // The signed-in check below is only made once sessionReady is true, so no page or
                // auth screen appears while the login state is still being restored.
                if (!model.sessionReady) {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Image(
                                painter = painterResource(R.drawable.mascot_pair),
                                contentDescription = "栖侣正在恢复会话",
                                modifier = Modifier
                                    .height(180.dp)
                                    .fillMaxWidth(),
                            )
                            Text(
                                "正在恢复登录状态",
                                color = Brand.muted,
                                style = Type.small,
                            )
                        }
                    }
                } else PageTransition(
                    route = if (model.signedIn) displayedRoute else authPage.value,
                    healthFromProfile = model.healthFromProfile,
                    petId = model.detailEntry,
                    petOrigin = model.petDetailOrigin,
                    remindersFromProfile = model.remindersFromProfile,
                    onRouteSettled = remember(model) {
                        { route ->
                            if (route == "detail") model.loadDetailAfterTransition()
                            // Exactly one loader runs per settled route; for example, settling on
                            // "todayCare" calls only loadTodayCareAfterTransition. Other routes
                            // trigger nothing, and remember(model) keeps the same callback until
                            // the model instance changes.
                            if (route == "todayCare") model.loadTodayCareAfterTransition()
                            if (route == "food") model.loadFoodAfterTransition()
                        }
                    },
                ) { page ->
                    PageContent(
                        model, activity, flow, authPage, legalKind, legalReturn,
                        fusionStatus, fusionBusy, requestFusionPhonePermission, accountLegalKind,
                        discard, healthAddRequest, healthAddBounds, notice, notificationOpen,
                        notificationBounds
                    )(page)
                }
                // The dock slides in over 280 ms and out over 240 ms. The offset lambda returns
                // the full height, so the dock starts and ends fully below its slot.
                AnimatedVisibility(
                    visible = dockVisible,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(tween(280, easing = FastOutSlowInEasing)) { it },
                    exit = slideOutVertically(tween(240, easing = FastOutSlowInEasing)) { it },
                ) {
                    // The builder's result is invoked with the AnimatedVisibility scope as
                    // receiver.
                    ShellBottomBar(shellRoute, model, flow, notice, addBounds)(this)
                }
                // Record kind created by the add button on the current page
                val kind = when (shellRoute) {
                    "pets" -> "pet"
                    "todayCare" -> "care"
                    "health" -> "event"
                    "food" -> "food"
                    "reminders" -> "reminder"
                    else -> null
                }
                // The health page also needs at least one pet, so a null or empty pets list hides
                // the button there. Routes not listed, such as "pets", fall back to
                // model.canWrite.
                val canWrite = when (shellRoute) {
                    "todayCare" -> model.todayCare.canWrite
                    "health" -> model.health.canWrite && !model.health.pets.isNullOrEmpty()
                    "finance" -> model.finance.canWrite
                    "food" -> model.food.canWrite
                    "reminders" -> model.reminders.canWrite
                    else -> model.canWrite
                }
                // The button appears only when signed in, the route maps to a record kind, writing
                // is allowed and no creation flow is open. Its bottom padding clears the dock on
                // main pages and the system inset elsewhere; with a dockHeight of 72 it sits 88 dp
                // above the bottom edge.
                if (model.signedIn && kind != null && canWrite && !flow.active) RecordFab(
                    when (kind) {
                        "finance" -> "新增账单"
                        "pet" -> "添加宠物"
                        "care" -> "新增任务"
                        "reminder" -> "添加提醒"
                        "food" -> "记一笔"
                        else -> "添加健康记录"
                    },
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = 20.dp,
                            bottom = (if (shellRoute in mainPages) dockHeight else systemBottom).dp + 16.dp,
                        ),
                ) { source ->
                    // The health page opens its own add form from the recorded bounds
                    if (shellRoute == "health") {
                        // The counter only ever grows, so every tap yields a new value for the
                        // health page to react to, even two taps from the same bounds.
                        healthAddBounds.value = source
                        healthAddRequest.value += 1
                    } else if (kind == "care") {
                        // A care form that fails to open shows the flow's message through notice;
                        // other kinds fall back to the creation menu.
                        flow.openForm(
                            model.route,
                            kind,
                            source,
                            model::prepareCreation,
                        ) { notice.value = it }
                    } else flow.openForm(
                        model.route,
                        kind,
                        source,
                        model::prepareCreation,
                    )
                }
            }
            // Placed after the inner box so it draws above the pages and dock. remember(model)
            // keeps the prepareCreation reference stable across recompositions.
            CreationOverlay(flow, remember(model) { model::prepareCreation }, creationForm)
            // The panel shows only on the home route and has no transition, so it appears and
            // vanishes at once. Leaving home hides it even though notificationOpen stays true, and
            // it returns if home is shown again.
            AnimatedVisibility(
                visible = notificationOpen.value && model.route == "home",
                enter = EnterTransition.None,
                exit = ExitTransition.None,
            ) {
                // As with the dock, the panel builder's result is called with the
                // AnimatedVisibility scope as receiver.
                NotificationPanel(model, notificationBounds, notificationOpen)(this)
            }
        }
    }
}
