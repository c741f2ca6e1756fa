package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talnolin.app.FinanceModel

@Composable
private fun LazyItemScope.FinanceScreenErrorItem(model: FinanceModel) {
    ErrorState(
        message = model.error,
        hasData = model.records != null,
        busy = model.busy,
        onRetry = model::retry,
        title = "暂时无法加载账本"
    )
}
