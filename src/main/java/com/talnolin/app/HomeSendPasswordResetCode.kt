/*
 * Adapts HomeModel.sendPasswordResetCode into a function taking a phone string.
 */
package com.talnolin.app

internal class HomeSendPasswordResetCode(private val model: HomeModel) :
  (String) -> Unit {
  override fun invoke(phone: String) = model.sendPasswordResetCode(phone)
}
