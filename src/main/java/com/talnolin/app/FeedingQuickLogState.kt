package com.talnolin.app

import com.talnolin.app.data.Reminder

/**
 * Tracks the last completed reminder and, for feeding reminders with a pet,
 * the pet whose food log prompt should be shown.
 */
data class FeedingQuickLogState(
    val completedReminderId: String? = null,
    val foodPromptPetId: String? = null
) {
    /**
     * A food prompt needs both a FEEDING type and a non-blank pet ID; otherwise any earlier prompt
     * is cleared.
     */
    fun afterSuccessfulCompletion(record: Reminder): FeedingQuickLogState {
        return copy(
            completedReminderId = record.id,
            foodPromptPetId = if (record.type == "FEEDING" && record.petId.isNotBlank()) record.petId else null
        )
    }

    fun skipFoodLog(): FeedingQuickLogState = copy(foodPromptPetId = null)
}
