/*
 * Renders the next-due date input bound to draft.nextDueAt, a clear button, a helper note and then
 * the caller-supplied calendarSettings slot. It keeps no state of its own: each edit passes a copy
 * of draft to onChange, and the caller must recompose with that copy. The inputs are disabled
 * while saving.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talnolin.app.data.HealthDraft

class HealthNextDueContent(
    private val draft: HealthDraft,
    private val errors: Map<String, String>,
    private val saving: Boolean,
    private val onChange: (HealthDraft) -> Unit,
    private val calendarSettings: @Composable () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        HealthDateField(
            "nextDueAt",
            "\u63d0\u9192\u65e5\u671f",
            draft.nextDueAt,
            errors,
            !saving,
            true,
            onValueChange = { onChange(draft.copy(nextDueAt = it)) },
        )
        // Clearing stores an empty string, which also hides this button on the next recompose,
        // since it only appears for a non-blank date.
        if (draft.nextDueAt.isNotBlank()) PetActionButton({ onChange(draft.copy(nextDueAt = "")) }, enabled = !saving) { Text("\u6e05\u7a7a") }
        Text(
            "\u586b\u5199\u540e\u4f1a\u540c\u6b65\u751f\u6210\u5230\u671f\u63d0\u9192\uff1b\u7559\u7a7a\u5219\u4e0d\u8bbe\u7f6e\u3002",
            color = Brand.muted,
            style = Type.small,
        )
        calendarSettings()
    }
}
