/*
 * Renders a button that ends profile editing by setting the shared editProfile state to false,
 * leaving any edited field values untouched.
 */
package com.talnolin.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Leaves profile editing without saving.
internal class ProfileCancelButton(
    private val editProfile: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered without keys, so one lambda instance survives recompositions.
        val onClick: () -> Unit = remember {
            {
                editProfile.value = false
            }
        }
        PetActionButton(onClick = onClick) {
            Text("\u53d6\u6d88")
        }
    }
}
