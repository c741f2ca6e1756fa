/*
 * Draws a fixed-height page top bar with an optional back button, a single-line title marked as a
 * heading, optional inline content after the title, and trailing actions. The general overload
 * lays out the row. The second overload turns one optional action label into an icon button and
 * passes it in as the trailing actions slot. Both kinds of button are drawn by
 * PetPageHeaderAction, whose accessibility text comes from the label passed in.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PetPageHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    backEnabled: Boolean = true,
    backLabel: String = "返回",
    content: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit,
) {
    // Without a back button the row starts at the wider Space.page inset. With one it starts at
    // Space.tiny, so the start inset changes with onBack.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .testTag("page-header")
            .padding(start = if (onBack == null) Space.page else Space.tiny, end = Space.tiny),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (onBack != null) {
            PetPageHeaderAction(
                icon = Icons.AutoMirrored.Outlined.ArrowBack,
                label = backLabel,
                onClick = onBack,
                enabled = backEnabled,
                modifier = Modifier.testTag("page-header-back"),
            )
            Spacer(Modifier.width(Space.small))
        }
        // Weight 1f lets this inner row fill all the space between the back button and the
        // actions, which keeps the actions pinned to the row's end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .testTag("page-header-title")
                    .semantics { heading() },
                style = Type.title.copy(fontSize = 22.sp, lineHeight = 28.sp),
                color = Brand.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The unweighted content is measured before the weighted title. It keeps its width,
            // and the title shrinks and ends in an ellipsis when space runs out.
            content()
        }
        actions()
    }
}

/**
 * actionEnabled defaults to backEnabled. Passing only backEnabled = false therefore disables both
 * buttons unless actionEnabled is given separately.
 */
@Composable
fun PetPageHeader(
    title: String,
    onBack: () -> Unit,
    action: String? = null,
    backEnabled: Boolean = true,
    actionEnabled: Boolean = backEnabled,
    onAction: () -> Unit = {},
) {
    // The trailing lambda binds to actions, the last parameter, so the action sits at the row's
    // end. Naming the empty content picks the overload above; else the lambda would also fit this
    // one's onAction.
    PetPageHeader(
        title = title,
        onBack = onBack,
        backEnabled = backEnabled,
        content = {},
    ) {
        // A null action leaves the actions slot empty. Labels are matched exactly, so any label
        // outside the listed strings falls to the MoreHoriz icon, even one that only adds a
        // character to a listed label.
        action?.let {
            PetPageHeaderAction(
                icon = when (it) {
                    "刷新" -> Icons.Outlined.Refresh
                    "保存", "保存中…" -> Icons.Outlined.Save
                    "编辑", "编辑档案", "编辑记录" -> Icons.Outlined.Edit
                    "全部已读" -> Icons.Outlined.DoneAll
                    else -> Icons.Outlined.MoreHoriz
                },
                label = it,
                enabled = actionEnabled,
                onClick = onAction,
            )
        }
    }
}

/**
 * The default modifier carries the page-header-action test tag. Passing any modifier replaces that
 * tag, as the back button does with its own.
 */
@Composable
fun PetPageHeaderAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.testTag("page-header-action"),
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .size(48.dp)
            .semantics { contentDescription = label },
        colors = IconButtonDefaults.iconButtonColors(contentColor = Brand.ink),
    ) {
        // The description is null because the button's semantics already carry the label. Screen
        // readers thus announce the label once, not twice.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
    }
}
