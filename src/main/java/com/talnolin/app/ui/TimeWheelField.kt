/*
 * Shows a time field that opens a dialog with hour and minute wheels. Tapping the surface sets
 * open, and the dialog keeps a draft time seeded from value, or from fallback when value does not
 * parse. Each wheel replaces one part of the draft. Confirm formats the draft, reports it and
 * closes the dialog; cancel and dismiss only close it, so the draft is dropped.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * "HH" parses only two-digit hours 00–23, so "09:05" parses but "9:05" does not. Formatting always
 * pads, so 9:05 is written as "09:05".
 */
private val wheelTimeFormat = DateTimeFormatter.ofPattern("HH:mm")

/**
 * An "HH:mm" value picked on hour and minute wheels. Text that doesn't parse, blank included,
 * starts the wheels at fallback; the field shows fallback in muted colour until a time is chosen.
 * The wheels report only on confirm, as zero-padded "HH:mm".
 */
@Composable
fun TimeWheelField(
    label: String,
    value: String,
    fallback: LocalTime,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    error: String? = null,
    onValueChange: (String) -> Unit,
) {
    // Held with plain remember, so an open dialog does not outlive activity recreation.
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
        Surface(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = enabled,
            shape = RoundedCornerShape(Radius.control),
            color = Brand.peach,
            border = if (error != null) BorderStroke(1.dp, Brand.danger) else null,
        ) {
            Row(Modifier.padding(horizontal = Space.medium, vertical = Space.small), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(label, style = Type.small, color = Brand.muted)
                    // A non-blank value is shown exactly as given, even text the wheels could not
                    // parse and so started from fallback.
                    Text(value.ifBlank { fallback.format(wheelTimeFormat) }, style = Type.bodyStrong, color = if (value.isBlank()) Brand.muted else Brand.ink)
                }
                Icon(Icons.Outlined.Schedule, null, tint = Brand.muted)
            }
        }
        // A non-null error both outlines the field in red and shows this line beneath it.
        if (error != null) Text(error, style = Type.small, color = Brand.danger)
    }
    // Hidden while the field is disabled, for example during a save, and shown again after.
    if (open && enabled) {
        // The draft lives only while the dialog is composed, so each opening reseeds it. The value
        // and fallback keys also reset it if either changes while the dialog is open.
        var picked by remember(value, fallback) {
            // Trims first, so " 07:30 " parses. Text like "25:00" throws, and runCatching turns
            // that into fallback.
            mutableStateOf(runCatching { LocalTime.parse(value.trim(), wheelTimeFormat) }.getOrNull() ?: fallback)
        }
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                Button(
                    onClick = {
                        onValueChange(picked.format(wheelTimeFormat))
                        open = false
                    },
                    shape = RoundedCornerShape(Radius.control),
                ) { Text("确定") }
            },
            dismissButton = { PetActionButton({ open = false }) { Text("取消") } },
            title = { Text(label, style = Type.title) },
            text = {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    // The wheel ranges match LocalTime's valid hours and minutes, so withHour and
                    // withMinute never throw. Each keeps the other part unchanged.
                    DatePartColumn("时", 0..23, picked.hour, Modifier.weight(1f)) { picked = picked.withHour(it) }
                    DatePartColumn("分", 0..59, picked.minute, Modifier.weight(1f)) { picked = picked.withMinute(it) }
                }
            },
            shape = RoundedCornerShape(Radius.hero),
            containerColor = Brand.ground,
        )
    }
}
