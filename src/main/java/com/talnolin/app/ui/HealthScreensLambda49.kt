package com.talnolin.app.ui

import androidx.compose.runtime.Composer

// 保存捕获的状态与回调，调用时交给 HealthFieldsSection 绘制
internal class HealthScreensLambda49(
    private val items: List<HealthFieldDefinition>,
    private val title: String,
    private val enabled: Boolean,
    private val label: String,
    private val hint: String,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val onChange: (Map<String, String>) -> Unit,
    private val onClick: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDelete: (HealthFieldDefinition) -> Unit,
    private val changed0: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, changed: Int) {
        // Positional call that must follow HealthFieldsSection's order. Booleans (enabled, flagA,
        // flagB) and Strings sit side by side, so a swap compiles unnoticed.
        HealthFieldsSection(items, title, enabled, label, hint, flagA, flagB, onChange, onClick, onSelect, onDelete, changed0, changed1, changed2, composer, changed)
    }
}
