/*
 * Label for the removal button: it shows "继续" while the stage is 1 and "确认移除" at every other
 * stage, in brand orange.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DeleteButtonLabel(
    deleteStage: MutableState<Int>,
) {
    Text(
        text = if (deleteStage.value == 1) "继续" else "确认移除",
        color = Brand.orange,
    )
}
