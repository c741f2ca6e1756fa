/*
 * Consumes every pointer event reaching the given scope; the call suspends until its coroutine is
 * cancelled.
 */
package com.talnolin.app.ui

import androidx.compose.ui.input.pointer.PointerInputScope

internal class CreationOverlayPointerScope {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            consumeAllPointerEvents()
        }
    }
}
