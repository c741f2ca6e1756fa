package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnolin.app.data.SessionInfo

// Label of a session's revoke button; shows a progress text while this session is being revoked.
internal class SessionRevokeLabel(
    private val revokingSessionId: String?,
    private val session: SessionInfo,
) {
    /**
     * Only the row whose id equals revokingSessionId shows the progress text; every other row
     * keeps the plain label.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (revokingSessionId == session.id) "\u9000\u51fa\u4e2d\u2026" else "\u9000\u51fa",
            color = Brand.danger,
            style = Type.small,
        )
    }
}
