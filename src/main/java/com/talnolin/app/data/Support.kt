/*
 * Prepares a feedback email from the user's message followed by app, device, system and locale
 * lines, packed into a SENDTO intent with subject and body as extras.
 */
package com.talnolin.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import java.util.Locale

import kotlin.text.Regex

const val SUPPORT_EMAIL = "feedback@mail.example"
/**
 * True only when the address has exactly one @, a dot somewhere after it with text on both sides,
 * and no whitespace or braces.
 */
val SUPPORT_EMAIL_CONFIGURED = SUPPORT_EMAIL.matches(Regex("^[^@\\s{}]+@[^@\\s{}]+\\.[^@\\s{}]+$"))

/** 反馈说明附诊断（绝不含健康/正文数据） */
fun feedbackIntent(context: Context, message: String): Intent {
    val diag = buildString {
        // A blank or whitespace-only message becomes a placeholder; the extra blank line sets it
        // apart from the diagnostics.
        appendLine(message.trim().ifBlank { "（未填写）" }).appendLine()
        appendLine("—— 诊断信息 ——")
        appendLine("版本：0.1.7")
        appendLine("构建类型：release")
        appendLine("平台：Android")
        appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("系统：Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("语言：${Locale.getDefault().toLanguageTag()}")
        appendLine("说明：本邮件仅由你主动发送，不包含健康记录或账本正文。")
    }
    return Intent(Intent.ACTION_SENDTO).apply {
        // A mailto URI with ACTION_SENDTO targets email apps.
        data = Uri.parse("mailto:$SUPPORT_EMAIL")
        putExtra(Intent.EXTRA_SUBJECT, "栖侣意见反馈")
        putExtra(Intent.EXTRA_TEXT, diag)
    }
}
