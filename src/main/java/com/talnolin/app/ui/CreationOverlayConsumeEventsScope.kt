package com.talnolin.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes every pointer event in the default pass, forever.
internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    while (true) {
        // Main pass runs child before parent, so children still see each event first.
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
