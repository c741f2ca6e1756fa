package com.talnolin.app.ui

import com.talnolin.app.data.PetDraft

/**
 * Holds the arguments of one PetFormScreen call so it can be invoked again later with a Composer
 * and change bits.
 */
class PetScreensLambda11(
    private val items: List<PetDraft>,
    private val editing: Boolean,
    private val title: String,
    private val saving: Boolean,
    private val canWrite: Boolean,
    private val onBack: () -> Unit,
    private val onSave: () -> Unit,
    private val onChange: (PetDraft) -> Unit,
    private val onDelete: () -> Unit,
    private val loading: Boolean,
    private val hasError: Boolean,
    private val index: Int,
    private val page: Int,
    private val count: Int
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Arguments are positional and several share the Boolean or Int type, so a reordering
        // still compiles but swaps values.
        PetFormScreen(items, editing, title, saving, canWrite, onBack, onSave, onChange, onDelete, loading, hasError, index, page, count, composer, changed)
    }
}
