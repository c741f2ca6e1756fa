/*
 * Lays out a new-record form with a floating save control whose position and size come from the
 * anchor in LocalCreationFormPlacement, and provides plain helpers for save gating and form
 * routes. FormSaveLayout floats the save only when recordId is null; otherwise it calls content
 * with false and adds nothing. In the floating case it works out a bottom inset and face size,
 * publishes a scroll tail through LocalSaveScrollTail for formSaveScroll to read, draws the reveal
 * from placement progress, and shows the save control over the content.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.min

val LocalCreationFormPlacement = staticCompositionLocalOf<CreationFormPlacement?> { null }

// Bottom padding the form's scroll content needs to clear the floating save.
private val LocalSaveScrollTail = staticCompositionLocalOf { 0.dp }

/**
 * Outside a floating FormSaveLayout the tail is the default 0.dp, so no test tag or extra padding
 * is added. The padding comes after verticalScroll, so it adds space at the end of the scrolled
 * content.
 */
@Composable
fun Modifier.formSaveScroll(): Modifier {
    val tail = LocalSaveScrollTail.current
    val scrolled = if (tail > 0.dp) testTag("creation-form-scroll") else this
    return scrolled.verticalScroll(rememberScrollState()).padding(bottom = tail)
}

/**
 * Distance from the anchor's bottom edge to the viewport bottom, clamped at zero: viewport 800 and
 * anchor bottom 740 give 60, while anchor bottom 820 gives 0.
 */
fun floatingSaveBottom(viewportHeight: Float, anchorBottom: Float): Float =
    (viewportHeight - anchorBottom).coerceAtLeast(0f)

/**
 * A new record (null id) goes back to origin after saving; an existing record goes to detail.
 */
fun formSaveDestination(recordId: String?, origin: String, detail: String): String =
    if (usesFloatingSave(recordId)) origin else detail

/**
 * Every condition must hold, so saving, moving or an invalid repeat each block submission.
 */
fun canSubmitFloatingSave(
    canWrite: Boolean,
    saving: Boolean,
    moving: Boolean,
    repeatValid: Boolean = true,
): Boolean = canWrite && !saving && !moving && repeatValid

/**
 * An unknown kind throws IllegalStateException. Both helpers below call this for any kind other
 * than "care", so they need a known kind.
 */
fun creationFormRoute(kind: String): String = when (kind) {
    "pet" -> "form"
    "care" -> "careForm"
    "event" -> "healthForm"
    "reminder" -> "reminderForm"
    "finance" -> "financeForm"
    "food" -> "foodForm"
    else -> error("Unknown form: $kind")
}

fun creationReturnedToOrigin(
    kind: String,
    origin: String,
    route: String,
    careSaved: Boolean,
): Boolean {
    // Care counts as returned only once careSaved is set. Other kinds also require that origin is
    // not the form route itself: kind "pet" with origin and route both "form" gives false.
    if (kind == "care") return careSaved && route == origin
    return route == origin && route != creationFormRoute(kind)
}

/**
 * Returns null for care, or when the current route is not the form route. For kind "food" on route
 * "foodForm" it returns origin.
 */
fun creationCancelDestination(kind: String, origin: String, route: String): String? =
    if (kind == "care" || route != creationFormRoute(kind)) null else origin

// Only the creation path (no record id yet) floats the save; edits get the content as is.
@Composable
fun FormSaveLayout(
    recordId: String?,
    saving: Boolean,
    canSave: Boolean,
    onSave: () -> Unit,
    repeatValid: Boolean = true,
    content: @Composable (floatingSave: Boolean) -> Unit,
) {
    val placement = LocalCreationFormPlacement.current
    if (!usesFloatingSave(recordId)) {
        content(false)
        return
    }

    val density = LocalDensity.current
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Until the anchor is measured, fall back to a fixed inset above the navigation bar
        // and a default face size.
        val anchor = placement?.anchor
        // The anchor counts as measured only when its height or width is positive. Otherwise the
        // inset falls back to the navigation bar height plus 16.dp.
        val inset = anchor?.takeIf { it.height > 0f }?.let {
            with(density) { floatingSaveBottom(maxHeight.toPx(), it.bottom).toDp() }
        } ?: (with(density) { navBottom.toDp() } + 16.dp)
        // Measured widths are kept to at least 48.dp, so a 40.dp anchor still gives a 48.dp face.
        val faceSize = anchor?.takeIf { it.width > 0f }?.let {
            with(density) { it.width.toDp() }.coerceAtLeast(48.dp)
        } ?: 56.dp
        val grounded = Brand.ground
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    if (placement == null) Modifier else Modifier.drawWithContent {
                        // The radius passed on shrinks with progress: a 56×56 anchor gives 28 at
                        // progress 0 and 0 at progress 1.
                        val progress = placement.progress()
                        drawCreationReveal(
                            creationRevealBounds(placement.anchor, Rect(0f, 0f, size.width, size.height), progress),
                            min(placement.anchor.width, placement.anchor.height) * (1f - progress) / 2f,
                            grounded,
                        )
                    },
                )
                .then(if (placement?.moving == true) Modifier.clearAndSetSemantics {} else Modifier),
        ) {
            // Extra scroll tail so the fields can scroll past the floating save.
            val tail = (inset + faceSize + Space.small - with(density) { navBottom.toDp() }).coerceAtLeast(0.dp)
            // The tail is inset + faceSize + Space.small minus the navigation bar height, clamped
            // at zero. For example, 60 + 56 + 8 − 24 gives 100.dp.
            CompositionLocalProvider(LocalSaveScrollTail provides tail) {
                content(true)
            }
        }

        // With a measured anchor, the save lines up with the anchor's left edge. Otherwise it sits
        // bottom-end, 20.dp from the edge. Both cases use the same bottom inset.
        val origin = anchor?.takeIf { it.width > 0f }
        val saveModifier = (
            origin?.let {
                Modifier.align(AbsoluteAlignment.BottomLeft).absoluteOffset(x = with(density) { it.left.toDp() })
            } ?: Modifier.align(Alignment.BottomEnd).padding(end = 20.dp)
            ).padding(bottom = inset)
        val canSubmit = canSubmitFloatingSave(canSave, saving, placement?.moving == true, repeatValid)
        val dockButton = placement?.dockButton == true
        val saveTrailingModifier = Modifier
            .testTag("creation-save-fab")
            .semantics {
                // The state description and polite live region are set only while saving is true.
                if (saving) {
                    stateDescription = "保存中"
                    liveRegion = LiveRegionMode.Polite
                }
            }
        // Both controls get the same label, modifiers, enabled state and onSave callback;
        // dockButton only chooses which one is shown.
        if (dockButton) {
            CreationToggleButton("保存", saveModifier, 0f, canSubmit, Icons.Outlined.Save, saveTrailingModifier, onSave)
        } else {
            RecordFabFace(Icons.Outlined.Save, "保存", saveModifier, faceSize, canSubmit, saveTrailingModifier, onSave)
        }
    }
}

// A new record (no id yet) uses the floating save.
fun usesFloatingSave(recordId: String?): Boolean = recordId == null
