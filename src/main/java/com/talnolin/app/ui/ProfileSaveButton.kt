/*
 * Renders a button that hands the current nickname and email values to onSaveProfile, then sets
 * editProfile to false to close the editor.
 */
package com.talnolin.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Saves the edited nickname and email, then leaves profile editing.
internal class ProfileSaveButton(
    private val onSaveProfile: (String, String) -> Unit,
    private val nickname: MutableState<String>,
    private val email: MutableState<String>,
    private val editProfile: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember(onSaveProfile) {
            {
                // Values are read at click time, so the remembered lambda still sends the latest
                // typed text.
                onSaveProfile(nickname.value, email.value)
                editProfile.value = false
            }
        }
        PetActionButton(onClick = onClick) {
            Text("\u4fdd\u5b58")
        }
    }
}
