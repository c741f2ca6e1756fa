/*
 * Logs out and picks the authNotice message from logout's boolean result.
 */
package com.talnolin.app

suspend fun logoutAndNotify(model: HomeModel) {
    val ok = model.api.logout()
    model.authNotice = if (ok) "已安全退出登录" else "已退出本机登录，网络异常，服务端会话可能仍有效"
}
