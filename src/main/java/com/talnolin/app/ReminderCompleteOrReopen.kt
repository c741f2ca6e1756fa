/*
 * Wraps ReminderModel.completeOrReopen as a no-argument function value for callers.
 */
package com.talnolin.app

internal class ReminderCompleteOrReopen(private val model: ReminderModel) :
  () -> Unit {
  override fun invoke() = model.completeOrReopen()
}
