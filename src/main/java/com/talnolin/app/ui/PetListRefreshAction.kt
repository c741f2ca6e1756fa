package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable

/**
 * Header refresh button. It is disabled while busy, so it cannot be tapped again until busy
 * clears.
 */
private class PetListRefreshAction(
    private val onRefresh: () -> Unit,
    private val busy: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        PetPageHeaderAction(
            icon = Icons.Outlined.Refresh,
            description = "刷新宠物档案",
            onClick = onRefresh,
            enabled = !busy,
        )
    }
}
