/*
 * Draws a single-line outlined password field whose masking is toggled by an eye button in the
 * trailing slot. The caller owns the text through value and onValueChange, while the field keeps
 * only the shown or hidden flag itself.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Single-line password input, hidden until the eye button shows it. text names the field: it is
 * the label unless label is given, and it completes the eye button's description.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    label: @Composable () -> Unit = { Text(text) },
) {
    // Starts hidden, and rememberSaveable keeps the choice across configuration changes such as
    // rotation, so a shown password stays shown.
    var visible by rememberSaveable { mutableStateOf(false) }
    // Masking only changes how characters are drawn: onValueChange receives the real text, and the
    // keyboard type stays Password either way.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        trailingIcon = {
            IconButton({ visible = !visible }, enabled = enabled) {
                // The icon and description name the next action: with text "密码" and the field
                // hidden, the button shows the open-eye icon and reads 显示密码.
                Icon(if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, if (visible) "隐藏$text" else "显示$text")
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = shape,
    )
}
