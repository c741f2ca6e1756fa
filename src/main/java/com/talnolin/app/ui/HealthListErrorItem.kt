/*
 * Lazy-list item that shows an error state for health records with a fixed fallback message.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talnolin.app.data.HealthRecord

internal class HealthListErrorItem(
    private val error: String,
    private val records: List<HealthRecord>?,
    private val busy: Boolean,
    private val onRefresh: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The flag is records != null, so an empty list that did load counts as loaded, while null
        // does not.
        ErrorState(error, records != null, busy, onRefresh, "暂时无法加载健康记录")
    }
}
