/*
 * Animates between app pages whenever the route changes, choosing the animation by comparing the
 * navigation depth and main-tab position of the old and new page. The route and its origin flags
 * become a PageTarget whose depth comes from pageDepth and whose key keeps saved state apart.
 * updateTransition drives AnimatedContent, and a LaunchedEffect calls onRouteSettled only once
 * that transition has reached the target and stopped running. Each page is wrapped in a saveable
 * state provider keyed by the target key and given a SharedEntityScene, so shared elements pair up
 * across the change.
 */
package com.talnolin.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds

import com.talnolin.app.MainTabPolicy

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Tab-switch duration; the login fade-out runs 60 ms shorter and the detail fade-out 40 ms
 * shorter.
 */
private const val TAB_TRANSITION_MS = 180
/**
 * Shorter than the tab slide, so the leaving tab has faded out before its slide ends.
 */
private const val TAB_EXIT_MS = 150
/**
 * Forward child navigation uses this for both the entering and the leaving slide.
 */
const val CHILD_FORWARD_MS = 210
/**
 * Back navigation uses this for both slides, so going back is quicker than going forward.
 */
const val CHILD_BACK_MS = 175

// Navigation depth of a route; a deeper target slides in forward, a shallower one slides back.
private fun pageDepth(route: String, healthFromProfile: Boolean, remindersFromProfile: Boolean): Int {
    // Main tabs return 0 before the table is consulted. For example, reminders is 1 but 2 when
    // opened from the profile, and reminderForm is then 4 instead of 3.
    if (MainTabPolicy.isMainTab(route)) return 0
    return when (route) {
        "food", "care", "form", "financeForm" -> 2
        "reminders" -> if (remindersFromProfile) 2 else 1
        "health" -> if (healthFromProfile) 2 else 1
        "detail", "todayCare", "financeDetail" -> 1
        "careForm", "foodForm" -> 3
        "healthDetail", "reminderDetail" -> if ((route == "healthDetail" && healthFromProfile) || (route == "reminderDetail" && remindersFromProfile)) 3 else 2
        "reminderForm" -> if (remindersFromProfile) 4 else 3
        "healthForm" -> if (healthFromProfile) 4 else 3
        "login" -> -1
        else -> 0
    }
}
// The page the transition animates to; key keeps saved state apart for the same route.
data class PageTarget(val route: String, val depth: Int, val key: String)

/**
 * A null index means the route is not a tab. A tab switch needs two non-null indexes that differ.
 */
private fun tabIndex(route: String, healthFromProfile: Boolean): Int? = MainTabPolicy.selectedIndex(route)

@Composable fun PageTransition(
    route: String,
    healthFromProfile: Boolean = false,
    petId: Int = 0,
    petOrigin: String = "pets",
    remindersFromProfile: Boolean = false,
    onRouteSettled: (String) -> Unit = {},
    content: @Composable (String) -> Unit,
) {
    // The key separates saved state per pet: detail for pet 7 gets "detail:7", and profile health
    // gets "health:profile:7" rather than plain "health".
    val target = PageTarget(route, pageDepth(route, healthFromProfile, remindersFromProfile), when (route) {
        "detail" -> "detail:$petId"
        "health" -> if (healthFromProfile) "health:profile:$petId" else route
        else -> route
    })
    val saveableStateHolder = rememberSaveableStateHolder()
    // PageTarget is a data class, so an equal route, depth and key starts no new transition.
    val navigation = updateTransition(target, label = "page-target")
    // The effect restarts for each new target and cancels the old one, so a route that is left
    // mid-animation is never reported as settled.
    LaunchedEffect(target) {
        snapshotFlow { navigation.currentState == target && !navigation.isRunning }
            .filter { it }.first()
        onRouteSettled(target.route)
    }
    SharedTransitionLayout(Modifier.fillMaxSize()) {
    navigation.AnimatedContent(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Brand.ground),
        transitionSpec = {
            val forward = targetState.depth > initialState.depth
            val fromIndex = tabIndex(initialState.route, healthFromProfile)
            val toIndex = tabIndex(targetState.route, healthFromProfile)
            val tabSwitch = fromIndex != null && toIndex != null && fromIndex != toIndex
            val dir = if ((toIndex ?: 0) > (fromIndex ?: 0)) 1 else -1
            val detailSwitch = (initialState.route == "detail" && targetState.route in setOf("home", "pets")) ||
                (targetState.route == "detail" && initialState.route in setOf("home", "pets"))
            when {
                initialState.route == "login" || targetState.route == "login" -> fadeIn(tween(TAB_TRANSITION_MS)) togetherWith fadeOut(tween(TAB_TRANSITION_MS - 60))
                // Going between detail and home or pets uses a fade plus a slight scale-up from
                // 0.985 instead of a slide.
                detailSwitch -> (fadeIn(tween(180, easing = FastOutSlowInEasing)) + scaleIn(tween(180, easing = FastOutSlowInEasing), initialScale = 0.985f)) togetherWith fadeOut(
                    tween(
                        TAB_TRANSITION_MS - 40,
                        easing = FastOutSlowInEasing
                    )
                )
                else -> (if (tabSwitch) {
                    ((slideInHorizontally(tween(TAB_TRANSITION_MS, easing = FastOutSlowInEasing)) { it * dir / 12 } + fadeIn(tween(TAB_TRANSITION_MS))) togetherWith
                        (slideOutHorizontally(tween(TAB_TRANSITION_MS, easing = FastOutSlowInEasing)) { -it * dir / 12 } + fadeOut(tween(TAB_EXIT_MS)))).apply {
                        // For tabs, dir is 1 when the index rises, e.g. 0 to 2, so the new tab
                        // enters from 1/12 of the width to the right and is drawn above the old
                        // one.
                        targetContentZIndex = 1f
                    }
                } else {
                    // For example, depth 1 to 2 is forward: the new page slides in from the full
                    // width over 210 ms while the old one drifts a quarter to the left.
                    val enterMs = if (forward) CHILD_FORWARD_MS else CHILD_BACK_MS
                    (slideInHorizontally(tween(enterMs, easing = FastOutSlowInEasing)) { if (forward) it else -it / 4 } togetherWith
                        slideOutHorizontally(tween(enterMs, easing = FastOutSlowInEasing)) { if (forward) -it / 4 else it }).apply {
                        // Going back draws the entering page below, so the leaving page slides off
                        // on top; size changes then apply at once, with no clipping.
                        targetContentZIndex = if (forward) 1f else -1f
                    }
                }).using(SizeTransform(clip = false) { _, _ -> tween(0) })
            }
        }
    ) { current ->
        saveableStateHolder.SaveableStateProvider(current.key) {
            // Shared entity elements on the page pair up through this scene.
            CompositionLocalProvider(
                LocalSharedEntityScene provides SharedEntityScene(this@SharedTransitionLayout, this, current.route, petOrigin),
            ) {
                // This receives the route of the page being drawn, which during an animation may
                // be the outgoing page, not the route argument.
                content(current.route)
            }
        }
    }
    }
}
