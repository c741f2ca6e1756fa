/*
 * Picks the fusion button's label, showing the cancel text while fusionBusy is true and the start
 * text otherwise.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.FusionButtonLabel(
    fusionBusy: Boolean,
) {
    Text(if (fusionBusy) "取消融合验证" else "融合认证")
}
