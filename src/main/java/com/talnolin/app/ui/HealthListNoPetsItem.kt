/*
 * Lazy-list item with an empty-state illustration and prompt, followed by an outlined button that
 * calls onPets.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talnolin.app.R

internal class HealthListNoPetsItem(
    private val onPets: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        EmptyState("先添加一位毛孩子", "健康记录会按宠物分别保存", R.drawable.mascot_cat_wave)
        // The button comes after the empty state and fills the full width.
        OutlinedButton(onPets, Modifier.fillMaxWidth(), content = { Text("前往宠物管理") })
    }
}
