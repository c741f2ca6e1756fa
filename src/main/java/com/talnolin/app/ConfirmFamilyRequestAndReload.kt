/*
 * Confirms the family request via the API, then reloads family context.
 */
package com.talnolin.app

suspend fun confirmFamilyRequestAndReload(model: HomeModel, id: String) {
    model.api.confirmFamilyRequest(id)
    model.reloadFamilyContext()
}
