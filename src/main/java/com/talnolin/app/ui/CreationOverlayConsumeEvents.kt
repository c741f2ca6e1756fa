package com.talnolin.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Consumes every pointer event in the initial pass so nothing beneath the overlay receives it.
internal suspend fun AwaitPointerEventScope.consumeInitialPointerEvents() {
    // Never returns normally; the loop ends only when the calling coroutine is cancelled.
    while (true) {
        // Initial runs parent before child, so children get these changes already consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
    }
}
