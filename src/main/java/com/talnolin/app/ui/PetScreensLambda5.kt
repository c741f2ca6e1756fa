package com.talnolin.app.ui

import android.net.Uri
import com.talnolin.app.data.PetDraft

/**
 * Holds the arguments of one PetPage call so it can be invoked again later with a Composer and
 * change bits.
 */
class PetScreensLambda5(
    private val draft: PetDraft,
    private val errors: Map<String, String>,
    private val error: String,
    private val saving: Boolean,
    private val canWrite: Boolean,
    private val avatarUri: Uri?,
    private val expanded: Boolean,
    private val onDraftChange: (PetDraft) -> Unit,
    private val onPickImage: () -> Unit,
    private val onFieldChange: (PetDraft) -> Unit,
    private val onSave: () -> Unit,
    private val onBack: () -> Unit,
    private val index: Int,
    private val page: Int
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Arguments are positional and many share a type (Boolean, Int, (PetDraft) -> Unit), so a
        // reordering here still compiles but silently swaps values.
        PetPage(draft, errors, error, saving, canWrite, avatarUri, expanded, onDraftChange, onPickImage, onFieldChange, onSave, onBack, index, page, composer, changed)
    }
}
