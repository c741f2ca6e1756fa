/*
 * Renders a password-reset form that collects a phone number, an SMS code, a new password and its
 * confirmation, and passes them to the caller's callbacks. The caller owns request state through
 * busy, sendingCode, error, message and cooldownUntil. The screen keeps only the typed input and a
 * local validation error. A clock held in state, ticked by a coroutine effect, counts down the
 * send-code cooldown and re-enables the button when it ends. Every edit clears the local error.
 * Each button runs its validator first and fires its callback only when the validator returns
 * null.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.passwordResetValidation
import com.talnolin.app.data.phoneValidation
import kotlinx.coroutines.delay

@Composable
fun PasswordResetScreen(busy: Boolean, sendingCode: Boolean, error: String, message: String, cooldownUntil: Long, onBack: () -> Unit, onSendCode: (String) -> Unit, onSubmit: (String, String, String, String) -> Unit) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf("") }
    // Holding the time in Compose state makes each tick recompose the screen, so the countdown
    // label and the button's enabled state refresh.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    // Ticks the clock once a second until the send-code cooldown has passed.
    LaunchedEffect(cooldownUntil) {
        // The effect restarts whenever cooldownUntil changes, which cancels the old loop. The
        // immediate update stops a new deadline from being measured against a stale clock until
        // the first tick.
        now = System.currentTimeMillis()
        while (cooldownUntil > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
        // The final update after the loop lets cooldownSeconds reach 0, so the button is enabled
        // again without waiting for some other recomposition.
        now = System.currentTimeMillis()
    }

    // Rounds the remaining time up to whole seconds. For example, 1500 ms left gives
    // (1500+999)/1000 = 2, and 1 ms left still shows 1. A deadline already past gives 0 or a
    // negative value, which is clamped to 0.
    val cooldownSeconds = ((cooldownUntil - now + 999) / 1_000).coerceAtLeast(0L)

    Surface(Modifier.fillMaxSize(), color = Brand.ground) {
        Column(Modifier.safeDrawingPadding().imePadding().verticalScroll(rememberScrollState())) {
            PetPageHeader("找回密码", onBack, !busy, "返回登录") {}
            Column(
                Modifier.fillMaxWidth().padding(start = Space.page, end = Space.page, bottom = Space.page),
                verticalArrangement = Arrangement.spacedBy(Space.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("验证已绑定手机号，重设登录密码", style = Type.body, color = Brand.muted)
                OutlinedTextField(phone, {
                    // Keeps only digits and at most 11 of them. Clearing localError hides a stale
                    // validation message as soon as the user edits.
                    phone = it.filter(Char::isDigit).take(11)
                    localError = ""
                }, label = { Text("手机号") }, modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = !busy, shape = RoundedCornerShape(Radius.control), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    OutlinedTextField(code, {
                        // The code is limited to 6 digits.
                        code = it.filter(Char::isDigit).take(6)
                        localError = ""
                    }, label = { Text("验证码") }, modifier = Modifier.weight(1f), singleLine = true, enabled = !busy, shape = RoundedCornerShape(Radius.control), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    TextButton({
                        // phoneValidation returns an error string or null. Only null lets the
                        // request go out, and a non-null result is shown through localError.
                        val bad = phoneValidation(phone)
                        localError = bad ?: ""
                        if (bad == null) onSendCode(phone.trim())
                    }, enabled = !busy && !sendingCode && cooldownSeconds == 0L, modifier = Modifier.heightIn(min = 52.dp)) {
                        // The label checks sendingCode first, then the countdown, then the idle
                        // text. The colour repeats the button's enabled condition, so the text is
                        // orange only when a tap would work.
                        Text(when { sendingCode -> "发送中…"; cooldownSeconds > 0 -> "${cooldownSeconds}s"; else -> "获取验证码" }, color = if (!busy && !sendingCode && cooldownSeconds == 0L) Brand.orange else Brand.muted)
                    }
                }
                PasswordField(newPassword, {
                    newPassword = it
                    localError = ""
                }, "新密码", Modifier.fillMaxWidth(), !busy, RoundedCornerShape(Radius.control))
                PasswordField(confirmation, {
                    confirmation = it
                    localError = ""
                }, "确认新密码", Modifier.fillMaxWidth(), !busy, RoundedCornerShape(Radius.control))
                // A local validation error takes priority. The caller's error is shown only when
                // localError is blank.
                val shownError = localError.ifBlank { error }
                if (shownError.isNotBlank()) Text(shownError, color = Brand.danger, style = Type.small)
                if (message.isNotBlank()) Text(message, color = Brand.green, style = Type.small)
                Text("只有已完成手机号验证的账号会收到验证码；重置成功后所有设备需要重新登录。", style = Type.small, color = Brand.muted)
                Button({
                    // Phone and code are trimmed before submission, but both passwords are passed
                    // exactly as typed. Submission is also disabled while a code is being sent.
                    val bad = passwordResetValidation(phone, code, newPassword, confirmation)
                    localError = bad ?: ""
                    if (bad == null) onSubmit(phone.trim(), code.trim(), newPassword, confirmation)
                }, enabled = !busy && !sendingCode, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(50)) {
                    // While busy, a spinner replaces the label. While a code is being sent, the
                    // label asks the user to wait.
                    if (busy) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp) else Text(if (sendingCode) "请稍候…" else "重置密码", style = Type.cardTitle)
                }
                Spacer(Modifier.height(Space.small))
            }
        }
    }
}
