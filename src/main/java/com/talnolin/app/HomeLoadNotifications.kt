/*
 * Wraps HomeModel.loadNotifications as a no-argument function value for callers.
 */
package com.talnolin.app

internal class HomeLoadNotifications(private val model: HomeModel) : () -> Unit {
  override fun invoke() = model.loadNotifications()
}
