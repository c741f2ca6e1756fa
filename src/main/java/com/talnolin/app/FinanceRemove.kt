/*
 * Wraps FinanceModel.remove as a no-argument function value for callers.
 */
package com.talnolin.app

internal class FinanceRemove(private val model: FinanceModel) : () -> Unit {
  override fun invoke() = model.remove()
}
