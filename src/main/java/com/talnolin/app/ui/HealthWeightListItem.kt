/*
 * Lazy-list item that passes weight data, status flags and callbacks to HealthWeightOverview, and
 * wraps the edit callback so that tapping a record can open the weight editor.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnolin.app.data.PetWeightRecord

internal class HealthWeightListItem(
    private val weights: List<PetWeightRecord>,
    private val weightRange: String,
    private val weightsBusy: Boolean,
    private val weightsError: String?,
    private val weightError: String?,
    private val canWrite: Boolean,
    private val weightBusy: Boolean,
    private val onWeightRange: (String) -> Unit,
    private val onSupportRefresh: () -> Unit,
    private val onDeleteWeight: (PetWeightRecord) -> Unit,
    private val weightEditor: MutableState<WeightEditor?>,
    private val onEditWeight: (PetWeightRecord) -> Unit,
    private val weightSaveVersion: Int,
    private val openedWeightVersion: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The trailing lambda is the edit handler passed to the overview.
        HealthWeightOverview(weights, weightRange, weightsBusy, weightsError, weightError, canWrite, weightBusy, onWeightRange, onSupportRefresh, onDeleteWeight, { record ->
                // Only open the editor when none is open and writing is currently possible
                if (weightEditor.value == null && canWrite && !weightBusy) {
                    /**
                     * The three steps below stay in this order: run the caller's edit hook, record
                     * the version, then open the editor.
                     */
                    onEditWeight(record)
                    /**
                     * Saves the save version current at opening, so right after opening,
                     * openedWeightVersion equals weightSaveVersion (for example both 3).
                     */
                    openedWeightVersion.value = weightSaveVersion
                    /**
                     * Setting the editor last means the null check above blocks further opens
                     * until weightEditor goes back to null.
                     */
                    weightEditor.value = WeightEditor.Edit(record)
                }
            })
    }
}
