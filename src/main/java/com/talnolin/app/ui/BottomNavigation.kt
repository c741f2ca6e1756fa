/*
 * Draws the app's bottom bar: four tabs and, in the middle slot, the round creation button. Each
 * tab and the add button are equal-weight slots in one row, so the five share the width evenly. A
 * tap runs its callback, or sends that item's fallback notice when the callback is null. The add
 * button also reports its bounds in root coordinates through onAddBounds on every layout pass. The
 * caller owns selection and passes it in as a title string.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The main tabs with the creation dock button in the middle (index 2 of MainTabPolicy, which no
 * route takes). The tab whose title equals selectedTitle is highlighted; an empty title
 * highlights none. A tab or the add button without a callback reports a notice through onNotice
 * instead of navigating. The bar is 84dp tall above the system navigation inset.
 */
@Composable
fun BottomNavigation(
    onHome: () -> Unit,
    onNotice: (String) -> Unit,
    selectedTitle: String = "首页",
    onPets: (() -> Unit)? = null,
    onAdd: (() -> Unit)? = null,
    onFinance: (() -> Unit)? = null,
    onAddBounds: (Rect) -> Unit = {},
    onAccount: (() -> Unit)? = null,
) {
    // Only the top corners are rounded, so the bar's bottom edge meets the screen edge flush.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = Radius.navigation, topEnd = Radius.navigation),
        color = Brand.surface,
        shadowElevation = 8.dp,
    ) {
        // The horizontal padding and the height are applied after navigationBarsPadding, so the
        // 84dp row and its side margins sit wholly inside the inset-padded area.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().height(84.dp).padding(horizontal = Space.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tab order here sets the order on screen. Changing a title string also changes
            // which selectedTitle highlights that tab and the text of its fallback notice.
            NavigationTab("首页", Icons.Outlined.Home, selectedTitle, onHome, onNotice)
            NavigationTab("宠物", Icons.Outlined.Pets, selectedTitle, onPets, onNotice)
            // The Box takes weight 1f like each tab, so the add button is centred in the middle
            // fifth of the width.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The creation overlay grows its menu from these bounds and redraws this button
                // there as its close button.
                CreationToggleButton(
                    "添加记录",
                    Modifier.onGloballyPositioned { onAddBounds(it.boundsInRoot()) },
                ) { onAdd?.invoke() ?: onNotice("添加记录将在后续阶段接入。") }
            }
            // The icon is an auto-mirrored vector, so it flips in right-to-left layouts while the
            // other tab icons stay as drawn.
            NavigationTab("账本", Icons.AutoMirrored.Outlined.ReceiptLong, selectedTitle, onFinance, onNotice)
            NavigationTab("我的", Icons.Outlined.PersonOutline, selectedTitle, onAccount, onNotice)
        }
    }
}

@Composable
private fun RowScope.NavigationTab(
    title: String,
    icon: ImageVector,
    selectedTitle: String,
    onClick: (() -> Unit)?,
    onNotice: (String) -> Unit,
) {
    // Selection is an exact string match against the tab's visible title. A caller passing any
    // other text, such as a translated title, highlights no tab.
    val selected = title == selectedTitle
    val color = if (selected) Brand.orange else Brand.muted
    // The Tab role and the selected semantics let accessibility services announce the tab and its
    // state. A null onClick sends a notice of the form "<title>将在后续阶段接入。" instead of navigating.
    Column(
        Modifier.weight(1f).fillMaxHeight()
            .clickable(role = Role.Tab, onClickLabel = title) { onClick?.invoke() ?: onNotice("${title}将在后续阶段接入。") }
            .semantics { this.selected = selected },
        verticalArrangement = Arrangement.spacedBy(Space.tiny, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the Text below it and the click label
        // already name the tab.
        Icon(icon, null, Modifier.size(24.dp), tint = color)
        Text(title, style = Type.navigation, color = color)
    }
}
