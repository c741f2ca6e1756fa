/*
 * Picks the submit button text from the upload and save flags.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PetFormSubmitLabel(
    avatarUploading: Boolean,
    saving: Boolean,
) {
    Text(
        when {
            // Upload is checked first, so it wins when both flags are set.
            avatarUploading -> "头像上传中…"
            saving -> "保存中…"
            else -> "保存档案"
        },
    )
}
