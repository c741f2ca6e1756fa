/*
 * Adds shared-transition modifiers for pet and record views, using the scene from a composition
 * local. With no scene they return the receiver unchanged. Otherwise they key shared content by
 * entity, owning page and part, so equal keys on two pages animate together.
 */
@file:OptIn(ExperimentalSharedTransitionApi::class)

package com.talnolin.app.ui

import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Null by default, so screens without a provider get no shared transitions.
 */
val LocalSharedEntityScene: ProvidableCompositionLocal<SharedEntityScene?> = staticCompositionLocalOf { null }

/**
 * For entity "pet/7" on page "detail" with petOrigin "home", the key is "pet/7/home/name", the
 * same key the home page builds.
 */
@Composable
fun Modifier.entityPart(entity: String, part: String, bounds: Boolean = false): Modifier {
    val scene = LocalSharedEntityScene.current ?: return this
    if (entity.endsWith('/')) return this
    // On the detail page a pet's elements are keyed by the page it was opened from
    val owner = when {
        // Pet views on pages other than detail, pets or home are left unshared.
        entity.startsWith("pet/") -> when (scene.page) {
            "detail" -> scene.petOrigin
            "pets", "home" -> scene.page
            else -> return this
        }
        else -> "record"
    }
    return with(scene.shared) {
        val state = rememberSharedContentState("$entity/$owner/$part")
        // Both branches move over 260 ms; sharedBounds also cross-fades content over 150 ms.
        val motion = BoundsTransform { _, _ -> tween(260, easing = FastOutSlowInEasing) }
        if (bounds) sharedBounds(state, scene.visibility, boundsTransform = motion, enter = fadeIn(tween(150)), exit = fadeOut(tween(150)))
        else sharedElement(state, scene.visibility, boundsTransform = motion)
    }
}

/**
 * Shares only a pet's whole card, fading over a shorter 120 ms; other entities are returned
 * unchanged.
 */
@Composable
fun Modifier.entityCard(entity: String): Modifier {
    val scene = LocalSharedEntityScene.current ?: return this
    if (!entity.startsWith("pet/") || entity.endsWith('/')) return this
    val owner = when (scene.page) {
        "detail" -> scene.petOrigin
        "pets", "home" -> scene.page
        else -> return this
    }
    return with(scene.shared) {
        val state = rememberSharedContentState("$entity/$owner/card")
        val motion = BoundsTransform { _, _ -> tween(260, easing = FastOutSlowInEasing) }
        sharedBounds(state, scene.visibility, boundsTransform = motion, enter = fadeIn(tween(120)), exit = fadeOut(tween(120)))
    }
}

/**
 * False when no scene is provided.
 */
@Composable
fun sharedEntityMoving(): Boolean = LocalSharedEntityScene.current?.shared?.isTransitionActive == true
