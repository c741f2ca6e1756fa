/*
 * Tracks one in-flight save of notification preferences: begin returns null while a save is
 * running, and only a successful finish bumps successRevision.
 */
package com.talnolin.app

data class NotificationPrefsSaveState(
    val saving: Boolean = false,
    val successRevision: Int = 0,
) {
    fun begin(): NotificationPrefsSaveState? = if (!saving) copy(saving = true) else null
    fun finish(success: Boolean): NotificationPrefsSaveState =
        copy(saving = false, successRevision = successRevision + if (success) 1 else 0)
    fun includesSaving(existingSaving: Boolean) = saving || existingSaving
}
