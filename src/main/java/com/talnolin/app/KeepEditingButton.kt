/*
 * A composable button object whose only effect on click is setting the shared discard state to
 * false; unlike ConfirmLeaveButton it makes no returnBack call.
 */
package com.talnolin.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnolin.app.ui.PetActionButton

private class KeepEditingButton(
    private val discard: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PetActionButton(
            onClick = { discard.value = false },
        ) {
            Text("继续编辑")
        }
    }
}
