package com.talnolin.app

/** Switches the active family, then reloads the family context. */
internal suspend fun HomeModel.reloadAfterSwitch(id: String) {
    // Reload happens only after the switch returns; a failed switch throws before reloading.
    api.switchFamily(id)
    reloadFamilyContext()
}
