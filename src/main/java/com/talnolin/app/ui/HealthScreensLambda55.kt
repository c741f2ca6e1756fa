package com.talnolin.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.talnolin.app.data.HealthDraft

// 保存捕获的状态与回调，调用时交给 HealthDraftEditor 绘制
internal class HealthScreensLambda55(
    private val draft: HealthDraft,
    private val items: List<PetSummary>,
    private val map: Map<String, String>,
    private val title: String,
    private val enabled: Boolean,
    private val saving: Boolean,
    private val onDraftChange: (HealthDraft) -> Unit,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val label: String,
    private val render: @Composable () -> Unit,
    private val visible: Boolean,
    private val onA: (List<Uri>) -> Unit,
    private val onB: (String) -> Unit,
    private val onC: (String) -> Unit,
    private val renderA: @Composable () -> Unit,
    private val renderB: @Composable () -> Unit,
    private val note: String,
    private val changed0: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, changed: Int) {
        // Order must match HealthDraftEditor's parameters. onB and onC are both (String) -> Unit,
        // and render, renderA and renderB are all composable slots. Swapping any pair compiles yet
        // fires the wrong handler or shows the wrong content.
        HealthDraftEditor(draft, items, map, title, enabled, saving, onDraftChange, onSave, onCancel, label, render, visible, onA, onB, onC, renderA, renderB, note, changed0, changed1, changed2, composer, changed)
    }
}
