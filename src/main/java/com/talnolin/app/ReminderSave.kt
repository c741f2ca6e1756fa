/*
 * Wraps ReminderModel.save as a no-argument function value for callers.
 */
package com.talnolin.app

internal class ReminderSave(private val model: ReminderModel) : () -> Unit {
  override fun invoke() = model.save()
}
