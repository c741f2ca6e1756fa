/*
 * Picks which creation form to show from the flow's current item and wires that form to the home
 * model's state and handlers. The model supplies every field value, error, saving flag and save
 * action, while the shared discard flag is passed along only to the back action.
 */
package com.talnolin.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnolin.app.ui.CareFormScreen
import com.talnolin.app.ui.CreationFlow
import com.talnolin.app.ui.FinanceFormScreen
import com.talnolin.app.ui.FoodFormScreen
import com.talnolin.app.ui.HealthFormScreen
import com.talnolin.app.ui.PetFormScreen
import com.talnolin.app.ui.ReminderFormScreen

/**
 * Holds the flow, model and discard flag so that Content can read them on each recomposition
 * without taking parameters.
 */
internal class CreationForm(
    private val creation: CreationFlow,
    private val model: HomeModel,
    private val discard: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Matches the item string exactly, so any value outside the six listed ones renders no
        // form at all. Each back handler is wrapped in remember keyed on model and creation, so
        // the same lambda instance is reused across recompositions until either of them changes.
        // The event form's title depends on model.health.fileEntry.
        when (creation.item) {
            "pet" -> PetFormScreen(model.draft, model.fieldErrors, model.saveError, model.saving, model.canWrite, model.pendingAvatarUri, model.avatarUploading, model::uploadPetAvatar, model::clearPendingAvatar, model::updateDraft, remember(model, creation) { { goBack(model, creation, discard) } }, model::savePet)
            "care" -> CareFormScreen(model.care, remember(model, creation) { { goBack(model, creation, discard) } })
            "food" -> FoodFormScreen(model.food, remember(model, creation) { { goBack(model, creation, discard) } })
            "event" -> HealthFormScreen(model.health.draft, model.health.pets.orEmpty(), model.health.errors, model.health.saveError, model.health.saving, model.health.canWrite, model.health::change, remember(model, creation) { { goBack(model, creation, discard) } }, model.health::save, if (model.health.fileEntry) "添加健康文件" else "记录事件", model.health::addAttachments, model.health::setAttachmentNote, model.health::setOriginalAttachmentNote, model.health::removeAttachment, model.health::removePendingAttachment, saveProgress = model.health.saveProgress)
            "reminder" -> ReminderFormScreen(model.reminders.draft, model.reminders.pets, model.reminders.errors, model.reminders.saveError, model.reminders.saving, model.reminders.canWrite, model.reminders::change, remember(model, creation) { { goBack(model, creation, discard) } }, model.reminders::shouldRequestCalendarPermission, model.reminders::save)
            "finance" -> FinanceFormScreen(model.finance.draft, model.finance.categories, model.finance.pets, model.finance.errors, model.finance.saveError, model.finance.saving, model.finance.canWrite, model.finance::change, remember(model, creation) { { goBack(model, creation, discard) } }, model.finance::save)
        }
    }
}
