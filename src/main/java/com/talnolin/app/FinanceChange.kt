/*
 * Adapts FinanceModel.change into a function value taking a FinanceDraft.
 */
package com.talnolin.app

import com.talnolin.app.data.FinanceDraft

internal class FinanceChange(private val model: FinanceModel) :
  (FinanceDraft) -> Unit {
  override fun invoke(value: FinanceDraft) = model.change(value)
}
