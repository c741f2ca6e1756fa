/*
 * Builds the shell's bottom navigation bar from the current shell route and the home model. The
 * highlighted title comes from shellRoute, but each tab tap checks model.route to decide between
 * reloading in place and navigating. Notices and the add button's bounds are written into
 * caller-owned MutableState, and the stored bounds later anchor creation.open.
 */
package com.talnolin.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.talnolin.app.ui.BottomNavigation
import com.talnolin.app.ui.CreationFlow

internal class ShellBottomBar(
    private val shellRoute: String,
    private val model: HomeModel,
    private val creation: CreationFlow,
    private val notice: MutableState<String>,
    private val addBounds: MutableState<Rect?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * The health route maps to the home tab title unless model.healthFromProfile is set, in which
     * case the title is empty; unknown routes also get an empty title.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Title of the tab highlighted for the current shell route
        val selectedTitle = when (shellRoute) {
            "home" -> "首页"
            "health" -> if (model.healthFromProfile) "" else "首页"
            "pets" -> "宠物"
            "finance" -> "账本"
            "account" -> "我的"
            else -> ""
        }
        // Tapping the tab of the route already shown reloads it instead of navigating again: home
        // refreshes, pets reloads the list, finance retries. The account tab always calls
        // selectAccountTab.
        BottomNavigation(
            onHome = {
                if (model.route == "home") {
                    model.refresh()
                } else {
                    model.showHome()
                }
            },
            onNotice = { notice.value = it },
            selectedTitle = selectedTitle,
            onPets = {
                if (model.route == "pets") {
                    model.loadPetList()
                } else {
                    model.showPets()
                }
            },
            onAdd = { openCreation() },
            onFinance = {
                if (model.route == "finance") {
                    model.finance.retry()
                } else {
                    model.showFinance()
                }
            },
            onAddBounds = { addBounds.value = it },
            onAccount = { model.selectAccountTab() },
        )
    }

    private fun openCreation() {
        // addBounds stays null until onAddBounds first reports the button's position; until then
        // creation.open gets Rect.Zero and ignores the tap.
        creation.open(model.route, addBounds.value ?: Rect.Zero)
    }
}
