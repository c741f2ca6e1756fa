/*
 * Wraps HomeModel.readAllNotifications as a no-argument function value for callers.
 */
package com.talnolin.app

internal class HomeReadAllNotifications(private val model: HomeModel) :
  () -> Unit {
  override fun invoke() = model.readAllNotifications()
}
