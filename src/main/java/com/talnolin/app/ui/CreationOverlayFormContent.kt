/*
 * Wraps a composable lambda so that invoking the wrapper renders that lambda.
 */
package com.talnolin.app.ui

import androidx.compose.runtime.Composable

private class CreationOverlayFormContent(private val formContent: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        formContent()
    }
}
