package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnolin.app.FinanceModel

@Composable
private fun LazyItemScope.FinanceScreenOverviewItem(
    model: FinanceModel,
    summaryOpen: MutableState<Boolean>
) {
    FinanceOverview(
        statistics = model.statistics,
        hasSelectedPet = model.selectedPetId.isNotBlank(),
        summaryOpen = summaryOpen.value,
        onToggleSummary = { summaryOpen.value = !summaryOpen.value },
        selectedCategoryId = model.categoryId,
        onSelectCategory = model::filterCategory
    )
}
