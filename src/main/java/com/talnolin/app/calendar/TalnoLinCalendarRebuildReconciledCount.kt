/*
 * Runs the store's binding reconciliation and returns the count it reports.
 */
package com.talnolin.app.calendar

internal fun TalnoLinCalendar.rebuildReconciledCount(): Int = store.reconcileBindings()
