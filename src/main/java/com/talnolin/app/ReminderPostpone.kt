/*
 * Adapts ReminderModel.postpone into a function taking a day count.
 */
package com.talnolin.app

internal class ReminderPostpone(private val model: ReminderModel) :
  (Int) -> Unit {
  override fun invoke(days: Int) = model.postpone(days)
}
