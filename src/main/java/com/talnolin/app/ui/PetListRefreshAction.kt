/*
 * Adds a header refresh button that calls onRefresh and is disabled while busy, so it can't be
 * pressed again during that time.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PetListRefreshAction(
    onRefresh: () -> Unit,
    busy: Boolean,
) {
    PetPageHeaderAction(
        icon = Icons.Outlined.Refresh,
        label = "刷新宠物档案",
        onClick = onRefresh,
        enabled = !busy,
    )
}
