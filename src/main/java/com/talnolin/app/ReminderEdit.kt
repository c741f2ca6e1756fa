/*
 * Wraps ReminderModel.edit as a no-argument function value for callers.
 */
package com.talnolin.app

internal class ReminderEdit(private val model: ReminderModel) : () -> Unit {
  override fun invoke() = model.edit()
}
