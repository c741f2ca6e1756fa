/*
 * Adapts ReminderModel.change into a function value taking a ReminderDraft.
 */
package com.talnolin.app

import com.talnolin.app.data.ReminderDraft

internal class ReminderChange(private val model: ReminderModel) :
  (ReminderDraft) -> Unit {
  override fun invoke(value: ReminderDraft) = model.change(value)
}
