/*
 * Bundles the transition and visibility scopes with the current page name and the page a pet was
 * opened from, which the entity modifiers combine into keys.
 */
package com.talnolin.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope

@OptIn(ExperimentalSharedTransitionApi::class)
data class SharedEntityScene(
    val shared: SharedTransitionScope,
    val visibility: AnimatedVisibilityScope,
    val page: String,
    val petOrigin: String,
)
