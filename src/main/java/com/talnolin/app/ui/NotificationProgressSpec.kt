/*
 * Times the notification overlay's progress animation with one tween used in both directions.
 */
package com.talnolin.app.ui

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

// Animation spec for the overlay's enter/exit progress value.
internal object NotificationProgressSpec {
    /**
     * The segment is not consulted, so entering and exiting alike take 240 ms with
     * FastOutSlowInEasing.
     */
    @Composable
    operator fun invoke(segment: Transition.Segment<EnterExitState>): FiniteAnimationSpec<Float> =
        tween(durationMillis = 240, easing = FastOutSlowInEasing)
}
