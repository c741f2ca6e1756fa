package com.talnolin.app.ui

import com.talnolin.app.FinanceModel

/**
 * Adapts model.retry into a no-argument function value.
 */
private class FinanceRetryAction(
    private val model: FinanceModel
) : Function0<kotlin.Unit?> {
    override fun invoke() {
        model.retry()
    }
}
