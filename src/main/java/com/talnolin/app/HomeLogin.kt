/*
 * Adapts HomeModel.login into a function taking phone and password strings.
 */
package com.talnolin.app

internal class HomeLogin(private val model: HomeModel) :
  (String, String) -> Unit {
  override fun invoke(phone: String, password: String) = model.login(phone, password)
}
