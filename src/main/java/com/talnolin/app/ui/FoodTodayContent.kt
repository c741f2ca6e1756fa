/*
 * Lists a pet's feeding records: an optional error block, a status line, up to five tappable rows
 * and an add button for writers. The public ColumnScope entry passes every argument unchanged to a
 * private composable that does the layout, and retry, add and open go back up as callbacks.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.talnolin.app.data.FoodRecord

@Composable
internal fun ColumnScope.FoodTodayContent(
    foodRecords: List<FoodRecord>,
    foodTotal: Int,
    foodBusy: Boolean,
    foodError: String,
    canWrite: Boolean,
    onAddFood: () -> Unit,
    onFoodRetry: () -> Unit,
    onOpenFood: (FoodRecord) -> Unit,
) {
    ProfileFoodToday(
        foodRecords = foodRecords,
        foodTotal = foodTotal,
        foodBusy = foodBusy,
        foodError = foodError,
        canWrite = canWrite,
        onAddFood = onAddFood,
        onFoodRetry = onFoodRetry,
        onOpenFood = onOpenFood,
    )
}

/**
 * The pet's latest feedings, newest first as the caller sorted them. Opening one edits it, so
 * rows are tappable only for members who can write.
 */
@Composable
private fun ProfileFoodToday(
    foodRecords: List<FoodRecord>,
    foodTotal: Int,
    foodBusy: Boolean,
    foodError: String,
    canWrite: Boolean,
    onAddFood: () -> Unit,
    onFoodRetry: () -> Unit,
    onOpenFood: (FoodRecord) -> Unit,
) {
    // The error block sits above the status line even when records exist, and it is told whether
    // there are records and whether a load is busy.
    if (foodError.isNotBlank()) ErrorState(foodError, foodRecords.isNotEmpty(), foodBusy, onFoodRetry)
    when {
        // The order of these cases matters. An empty list while busy reads as loading, and an
        // empty, idle list reads as no records. Otherwise foodTotal is shown, and it may exceed
        // the rows listed.
        foodRecords.isEmpty() && foodBusy -> Text("正在读取饮食记录…", color = Brand.muted, style = Type.small)
        foodRecords.isEmpty() -> Text("还没有饮食记录", color = Brand.muted, style = Type.small)
        else -> Text("共 $foodTotal 条记录", color = Brand.muted, style = Type.small)
    }
    // With 8 records, only rows 1 to 5 are drawn.
    foodRecords.take(5).forEach { record ->
        Row(
            Modifier.fillMaxWidth().clickable(enabled = canWrite) { onOpenFood(record) }.padding(vertical = Space.tiny),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.small),
        ) {
            Column(Modifier.weight(1f)) {
                // Blank parts are dropped before joining, so a record with only a name shows just
                // the name and no stray separator.
                Text(listOf(record.foodTypeText, record.name).filter(String::isNotBlank).joinToString(" · "), style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // trim removes the edge space left when the date or the time text is empty.
                Text("${record.dateKey} ${record.timeText}".trim(), color = Brand.muted, style = Type.small)
            }
            Text(record.portionText, color = Brand.ink, style = Type.body)
        }
    }
    // The add button is disabled while foodBusy is true.
    if (canWrite) PetActionButton("记录喂食", Modifier.fillMaxWidth(), enabled = !foodBusy, onClick = onAddFood)
}
