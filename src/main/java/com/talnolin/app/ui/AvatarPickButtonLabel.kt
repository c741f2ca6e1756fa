package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the avatar button; shows a progress text while picking or uploading.
internal class AvatarPickButtonLabel(
    private val pickerBusy: Boolean,
    private val avatarBusy: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Either busy flag switches to the progress text; the normal label needs both idle.
        Text(if (!pickerBusy && !avatarBusy) "\u66f4\u6362\u5934\u50cf" else "\u5904\u7406\u4e2d\u2026")
    }
}
