/*
 * A composable button object whose click sets the shared discard state to false and then calls
 * returnBack with the creation flow and home model.
 */
package com.talnolin.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnolin.app.ui.CreationFlow
import com.talnolin.app.ui.PetActionButton

private class ConfirmLeaveButton(
    private val creation: CreationFlow,
    private val model: HomeModel,
    private val discard: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PetActionButton(
            onClick = {
                discard.value = false
                returnBack(creation, model)
            },
        ) {
            Text("确认")
        }
    }
}
