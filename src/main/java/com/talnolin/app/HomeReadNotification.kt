/*
 * Adapts HomeModel.readNotification into a function taking a notification id.
 */
package com.talnolin.app

internal class HomeReadNotification(private val model: HomeModel) :
  (String) -> Unit {
  override fun invoke(id: String) = model.readNotification(id)
}
