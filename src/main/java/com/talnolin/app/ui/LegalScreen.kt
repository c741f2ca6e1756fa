/*
 * Shows one legal document chosen by docKey. A LaunchedEffect keyed on docKey and a retry counter
 * calls the supplied load function, takes the docKey entry from the returned JSON, and fills
 * Compose state with a title, a version/date line and the body text. The layout then shows one of
 * three states: a spinner while busy, an error message with an optional retry button, or the
 * scrollable document. Keys outside the allowed set fail at once without calling load.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.talnolin.app.data.ApiFailure
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Only these keys reach load; any other docKey shows a not-found message with no retry button.
 */
private val legalDocKeys = setOf("terms", "privacy", "thirdParty", "children")

/**
 * Only ApiFailure messages reach the user, and a null message becomes an empty string; any other
 * exception shows the fallback text.
 */
private fun legalErrorText(error: Exception, fallback: String): String =
    if (error is ApiFailure) error.message.orEmpty() else fallback

@Composable
fun LegalScreen(
    docKey: String,
    onBack: () -> Unit,
    load: suspend () -> JSONObject,
) {
    // Every state value is keyed on docKey, so switching documents discards the old text and
    // starts from a fresh loading state.
    var busy by remember(docKey) { mutableStateOf(true) }
    var error by remember(docKey) { mutableStateOf("") }
    var title by remember(docKey) { mutableStateOf("") }
    var metadata by remember(docKey) { mutableStateOf("") }
    var content by remember(docKey) { mutableStateOf("") }
    // Bumped by the retry button to restart the load effect.
    var retryCount by remember(docKey) { mutableStateOf(0) }
    // Becomes false only for an unknown key, where retrying could never succeed.
    var canRetry by remember(docKey) { mutableStateOf(true) }

    // Reruns when docKey changes or retry bumps retryCount; Compose cancels the previous run
    // first.
    LaunchedEffect(docKey, retryCount) {
        // Reset at the start of each run so a retry shows the spinner and clears the old error.
        busy = true
        error = ""
        canRetry = true
        if (docKey !in legalDocKeys) {
            error = "协议内容不存在"
            canRetry = false
            busy = false
            return@LaunchedEffect
        }
        try {
            // load returns an object holding the documents; only the docKey entry is read, and a
            // missing entry gives null.
            val document = load().optJSONObject(docKey)
            val body = document?.optString("content").orEmpty()
            // A missing entry or blank content counts as temporarily unavailable, so retry stays
            // offered.
            if (document == null || body.isBlank()) {
                error = "协议内容暂不可用，请稍后重试"
            } else {
                title = document.optString("title").ifBlank { legalTitle(docKey) }
                // Example: version "2.1" with no updatedAt gives "版本 2.1"; when both are present
                // they are joined with " · "; with neither, metadata is empty and its line is
                // hidden.
                metadata = listOfNotNull(
                    document.optString("version").takeIf(String::isNotBlank)?.let { "版本 $it" },
                    document.optString("updatedAt").takeIf(String::isNotBlank)?.let { "更新于 $it" },
                ).joinToString(" · ")
                content = body
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so leaving the screen or changing docKey mid-load is not reported as a load
            // error.
            throw cancelled
        } catch (caught: Exception) {
            error = legalErrorText(caught, "协议加载失败，请稍后重试")
        } finally {
            // Runs on success, failure and cancellation, so the spinner never stays up after a run
            // ends.
            busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.ground)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PetPageHeader(
            title = "协议与政策",
            onBack = onBack,
        )
        // busy is checked first, so neither an old error nor old content shows while a load runs.
        when {
            busy -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Space.section),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Brand.orange)
            }
            error.isNotBlank() -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Space.page),
                verticalArrangement = Arrangement.spacedBy(Space.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = Brand.muted, style = Type.body)
                if (canRetry) {
                    PetActionButton(onClick = { retryCount += 1 }) { Text("重试") }
                }
            }
            else -> Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(Space.page),
                verticalArrangement = Arrangement.spacedBy(Space.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, modifier = Modifier.semantics { heading() }, style = Type.title)
                if (metadata.isNotBlank()) {
                    Text(metadata, color = Brand.muted, style = Type.small)
                }
                Text(content, color = Brand.ink, style = Type.body)
                Spacer(Modifier.height(Space.bottom))
            }
        }
    }
}

/**
 * Only called with keys from legalDocKeys, so "terms" is the key that falls through to the else
 * branch.
 */
private fun legalTitle(docKey: String): String = when (docKey) {
    "privacy" -> "隐私政策"
    "thirdParty" -> "第三方信息共享说明"
    "children" -> "儿童个人信息保护规则"
    else -> "用户协议"
}
