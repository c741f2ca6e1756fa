package com.talnolin.app

import java.util.concurrent.CancellationException

/** Switches to a moved pet's family context, if one is given, before opening its archive. */
internal suspend fun HomeModel.openNotification(familyId: String, petId: String) = try {
    if (familyId.isNotBlank()) changeNotificationContext {
        api.switchFamily(familyId)
        reloadFamilyContext()
    }
    openPet(petId)
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (error: Exception) {
    setNotificationsError(readable(error, "无法打开已移回的宠物档案"))
}
