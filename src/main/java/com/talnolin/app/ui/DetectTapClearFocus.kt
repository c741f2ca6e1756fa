/*
 * Clears keyboard focus whenever the user taps inside the area this pointer-input handler is
 * attached to.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapClearFocus(focus: FocusManager) {
    detectTapGestures { focus.clearFocus() }
}
