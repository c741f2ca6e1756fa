package com.talnolin.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun BoxScope.FinanceScreenBadgeContent(
    activeFilters: Int
) {
    when {
        // A count of zero or below renders nothing, so no empty badge appears.
        activeFilters > 0 -> {
            Badge {
                Text(text = activeFilters.toString())
            }
        }
    }
}
