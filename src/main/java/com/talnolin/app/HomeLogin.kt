package com.talnolin.app

/**
 * Passes both login strings unchanged and in the same order.
 */
internal class HomeLogin(private val model: HomeModel) :
  (String, String) -> Unit {
  override fun invoke(p1: String, p2: String) = model.login(p1, p2)
}
