/*
 * Deletes the account with the password, then logs out via the API.
 */
package com.talnolin.app

suspend fun deleteAccountAndLogout(model: HomeModel, password: String) {
    model.api.deleteMe(password)
    model.api.logout()
}
