package com.talnolin.app

/**
 * Forwards the given string unchanged to HomeModel.readNotification.
 */
internal class HomeReadNotification(private val model: HomeModel) :
  (String) -> Unit {
  override fun invoke(p1: String) = model.readNotification(p1)
}
