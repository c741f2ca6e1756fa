/*
 * Switches to the given family via the API, then reloads family context.
 */
package com.talnolin.app

suspend fun switchFamilyAndReload(model: HomeModel, familyId: String) {
    model.api.switchFamily(familyId)
    model.reloadFamilyContext()
}
