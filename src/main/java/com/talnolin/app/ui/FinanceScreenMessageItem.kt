package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnolin.app.FinanceModel

@Composable
private fun LazyItemScope.FinanceScreenMessageItem(model: FinanceModel) {
    // Renders message as is, even when empty; no visibility check here.
    Text(model.message, color = Brand.muted, style = Type.small)
}
