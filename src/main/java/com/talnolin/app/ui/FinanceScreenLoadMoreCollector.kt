package com.talnolin.app.ui

import com.talnolin.app.FinanceModel
import kotlinx.coroutines.flow.FlowCollector

private class FinanceScreenLoadMoreCollector(
    private val model: FinanceModel
) : FlowCollector<Boolean> {
    /**
     * False emissions are ignored; every true emission calls loadMore again.
     */
    override suspend fun emit(value: Boolean) {
        when {
            value -> model.loadMore()
        }
    }
}
