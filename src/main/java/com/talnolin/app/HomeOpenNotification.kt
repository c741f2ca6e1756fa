/*
 * Adapts HomeModel.openNotification into a function value taking one AppNotification item.
 */
package com.talnolin.app

import com.talnolin.app.data.AppNotification

internal class HomeOpenNotification(private val model: HomeModel) :
  (AppNotification) -> Unit {
  override fun invoke(item: AppNotification) = model.openNotification(item)
}
