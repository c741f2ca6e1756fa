/*
 * Shows a plain message as one lazy list item in body text style.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReminderMessageItem(
    message: String
) {
    Text(message, style = Type.body)
}
