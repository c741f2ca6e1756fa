/*
 * Shows a form error message as full-width, padded body text in the brand danger colour.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun PetFormError(error: String) {
    Text(
        error,
        Modifier.fillMaxWidth().padding(Space.medium),
        color = Brand.danger,
        style = Type.body
    )
}
