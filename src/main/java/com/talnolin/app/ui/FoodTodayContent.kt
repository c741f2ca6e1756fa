package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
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
) {
    // Passes every argument through unchanged, so this is only a ColumnScope-bound entry point to
    // ProfileFoodToday.
    ProfileFoodToday(
        foodRecords = foodRecords,
        foodTotal = foodTotal,
        foodBusy = foodBusy,
        foodError = foodError,
        canWrite = canWrite,
        onAddFood = onAddFood,
        onFoodRetry = onFoodRetry,
    )
}
