package com.talnolin.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talnolin.app.FoodModel

@Composable
private fun LazyItemScope.LoadMoreItem(model: FoodModel) {
    // Disabled while busy, so repeated taps cannot call loadMore again until busy clears.
    PetActionButton(
        onClick = model::loadMore,
        enabled = !model.busy,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (model.busy) "正在加载…" else "加载更多")
    }
}
