/*
 * Adds one tappable chip per weekday label to a lazy list, numbering days from 1 by position and
 * reporting taps as that day number through onToggle. The caller owns the selection: chips only
 * read selectedDays, so a tap changes nothing until the caller passes an updated set.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

fun LazyListScope.repeatWeekdayItems(
    items: List<String>,
    selectedDays: Set<Int>,
    tagPrefix: String,
    enabled: Boolean,
    onToggle: (Int) -> Unit,
) {
    // Keys are the list index, so each position keeps its identity and remembered values even when
    // its label text changes.
    itemsIndexed(
        items = items,
        key = { index, _ -> index },
    ) { index, item ->
        // Days are numbered from 1.
        val day = index + 1
        val selected = day in selectedDays
        // Remembered on selected, label and enabled, so the semantics block is rebuilt only when
        // one of them changes.
        val semantics: SemanticsPropertyReceiver.() -> Unit = remember(selected, item, enabled) {
            {
                this.selected = selected
                contentDescription = item
                // Marks the chip as disabled for accessibility only; the Surface still receives
                // clicks, and its onClick drops them while disabled.
                if (!enabled) disabled()
            }
        }

        // Highlight colours, border and bold text need both selected and enabled, so a selected
        // day in a disabled list looks unselected yet still reports selected in semantics.
        Surface(
            modifier = Modifier
                .width(48.dp)
                .heightIn(min = 48.dp)
                .testTag("${tagPrefix}-weekday-$day")
                .semantics(
                    mergeDescendants = false,
                    properties = semantics,
                ),
            color = if (selected && enabled) Brand.peach else Brand.surface,
            shape = RoundedCornerShape(Radius.small),
            border = BorderStroke(
                if (selected && enabled) 1.5.dp else 1.dp,
                if (selected && enabled) Brand.orange else Brand.line,
            ),
            onClick = remember(enabled, onToggle, day) {
                { if (enabled) onToggle(day) }
            },
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = item,
                    fontWeight = if (selected && enabled) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
