package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnolin.app.FoodModel
import com.talnolin.app.data.FoodRecord

@Composable
private fun LazyItemScope.FoodRecordItem(items: List<FoodRecord>, index: Int, model: FoodModel, confirmDelete: MutableState<Boolean>) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val record = items[index]
    val canWrite = model.canWrite
    FoodRecordRow(
        record = record,
        canWrite = canWrite,
        enabled = !model.busy,
        onEdit = remember(model, record) { editRecordAction(model, record) },
        onDelete = remember(record) { deleteRecordAction(record, confirmDelete) },
    )
}
