package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnolin.app.FinanceModel

@Composable
private fun LazyItemScope.FinanceScreenPetTitleItem(model: FinanceModel) {
    val selectedPet = model.pets.firstOrNull { it.id == model.selectedPetId }
    // Types other than INCOME or EXPENSE contribute no label.
    val typeLabel = when (model.type) {
        "INCOME" -> "收入"
        "EXPENSE" -> "支出"
        else -> null
    }
    // An id matching no pet or category is dropped from the line; with nothing matched the text is
    // empty.
    val categoryName = model.categories.firstOrNull { it.id == model.categoryId }
    // Active filters (pet, type, category) joined into one line
    val scopeLabel = listOfNotNull(
        selectedPet?.name,
        typeLabel,
        categoryName?.name
    ).joinToString(" · ")

    Text(
        text = scopeLabel,
        color = Brand.muted,
        style = Type.small
    )
}
