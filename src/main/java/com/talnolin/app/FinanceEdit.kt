/*
 * Wraps FinanceModel.edit as a no-argument function value for callers.
 */
package com.talnolin.app

internal class FinanceEdit(private val model: FinanceModel) : () -> Unit {
  override fun invoke() = model.edit()
}
