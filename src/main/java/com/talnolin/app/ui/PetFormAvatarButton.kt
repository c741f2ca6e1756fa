/*
 * Draws a full-width outlined button with a camera icon that starts avatar picking through the
 * supplied launch callback. Its label reflects whether an avatar already exists.
 */
package com.talnolin.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.PetDraft

@Composable
internal fun PetFormAvatarButton(
    launch: () -> Unit,
    busy: Boolean,
    saving: Boolean,
    canWrite: Boolean,
    avatarUri: Uri?,
    draft: PetDraft
) {
    OutlinedButton(
        launch,
        Modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = !saving && canWrite && !busy,
        shape = RoundedCornerShape(Radius.control)
    ) {
        // The icon has no description of its own because the text beside it already labels the
        // button.
        Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
        // The choose wording appears only when there is no newly picked URI and the draft's avatar
        // is blank; otherwise the change wording is shown. The leading space separates the text
        // from the icon.
        val label = if (avatarUri == null && draft.avatar.isBlank()) " 选择头像" else " 更换头像"
        Text(label)
    }
}
