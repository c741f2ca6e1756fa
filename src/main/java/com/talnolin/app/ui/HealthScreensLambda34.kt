package com.talnolin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// 保存捕获的状态与回调，调用时交给 HealthScreensContent 绘制
internal class HealthScreensLambda34(
    private val items: List<HealthFieldDefinition>,
    private val name: String,
    private val label: String,
    private val options: List<String>,
    private val selected: Int?,
    private val enabled: Boolean,
    private val required: Boolean,
    private val hint: String,
    private val saving: Boolean,
    private val readOnly: Boolean,
    private val error: String?,
    private val onAction: () -> Unit,
    private val onSave: () -> Unit,
    private val onDelete: () -> Unit,
    private val onCancel: () -> Unit,
    private val onNameChange: (HealthFieldDefinition) -> Unit,
    private val onValueChange: (String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val note: String,
    private val attachments: List<HealthDraftAttachment>,
    private val date: String,
    private val flagA: Boolean,
    private val title: String,
    private val flagB: Boolean,
    private val subtitle: String,
    private val detail: String,
    private val flagC: Boolean,
    private val onPick: (HealthDraftAttachment) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val onChange: (PetDraft) -> Unit,
    private val onRefresh: () -> Unit,
    private val status: String,
    private val flagD: Boolean,
    private val count: Int,
    private val onItem: (PetAiMessage) -> Unit,
    private val onTap: () -> Unit,
    private val path: String,
    private val kind: String,
    private val source: String,
    private val index: Int,
    private val render: @Composable () -> Unit,
    private val onDismiss: () -> Unit,
    private val onResult: (String) -> Unit,
    private val total: Int,
    private val entries: List<HealthDraftAttachment>,
    private val visible: Boolean,
    private val placeholder: String,
    private val onConfirm: () -> Unit,
    private val flagE: Boolean,
    private val onFirst: (String) -> Unit,
    private val onSecond: (Boolean?) -> Unit,
    private val changed0: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val changed4: Int,
    private val changed5: Int,
    private val changed6: Int,
    private val changed7: Int
) : (Composer, Int) -> Unit {
    // Recomposition passes in the current composer and changed value. Both are forwarded last,
    // after changed0 to changed7, which stay fixed for this instance.
    override operator fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional and must follow HealthScreensContent's parameter order exactly.
        // Many neighbours share a type (String, Boolean, () -> Unit), so swapping two still
        // compiles but silently hands onSave to onDelete or title to subtitle. A parameter added
        // there needs a matching field here.
        HealthScreensContent(items, name, label, options, selected, enabled, required, hint, saving, readOnly, error, onAction, onSave, onDelete, onCancel, onNameChange, onValueChange, onSelect, note, attachments, date, flagA, title, flagB, subtitle, detail, flagC, onPick, onOpen, onClose, onChange, onRefresh, status, flagD, count, onItem, onTap, path, kind, source, index, render, onDismiss, onResult, total, entries, visible, placeholder, onConfirm, flagE, onFirst, onSecond, changed0, changed1, changed2, changed3, changed4, changed5, changed6, changed7, composer, changed)
    }
}
