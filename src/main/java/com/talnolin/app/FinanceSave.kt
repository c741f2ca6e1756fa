/*
 * Wraps FinanceModel.save as a no-argument function value for callers.
 */
package com.talnolin.app

internal class FinanceSave(private val model: FinanceModel) : () -> Unit {
  override fun invoke() = model.save()
}
