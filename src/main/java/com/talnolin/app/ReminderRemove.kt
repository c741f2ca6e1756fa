/*
 * Wraps ReminderModel.remove as a no-argument function value for callers.
 */
package com.talnolin.app

internal class ReminderRemove(private val model: ReminderModel) : () -> Unit {
  override fun invoke() = model.remove()
}
