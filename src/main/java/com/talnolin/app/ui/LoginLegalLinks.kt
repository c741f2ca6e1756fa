/*
 * Renders three orange small-text document titles in a flow row, so they wrap onto more lines when
 * space runs short. Each title hands a fixed key ("terms", "privacy" or "thirdParty") to
 * onOpenLegal, which leaves the caller to decide how each document is opened.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun FlowRowScope.LoginLegalLinks(
    onOpenLegal: (String) -> Unit,
) {
    // remember is keyed on onOpenLegal, so each click lambda is reused across recompositions and
    // rebuilt only when a new callback instance arrives.
    Text(
        "《用户协议》",
        style = Type.small,
        color = Brand.orange,
        modifier = Modifier.clickable(onClick = remember(onOpenLegal) {
            { onOpenLegal("terms") }
        }),
    )
    Text(
        "《隐私政策》",
        style = Type.small,
        color = Brand.orange,
        modifier = Modifier.clickable(onClick = remember(onOpenLegal) {
            { onOpenLegal("privacy") }
        }),
    )
    Text(
        "《第三方信息共享说明》",
        style = Type.small,
        color = Brand.orange,
        modifier = Modifier.clickable(onClick = remember(onOpenLegal) {
            { onOpenLegal("thirdParty") }
        }),
    )
}
