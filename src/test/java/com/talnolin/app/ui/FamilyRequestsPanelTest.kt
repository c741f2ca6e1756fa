package com.talnolin.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.data.JoinPet
import com.talnolin.app.data.JoinRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyRequestsPanelTest {
    private fun approved(sourceDecision: String) = JoinRequest(
        "j1", "APPROVED", "u2", "小李", "f2", "李家", "f1", "王家", "2030-01-01T00:00:00Z", true,
        listOf(JoinPet("p1", "豆豆", "APPROVE", sourceDecision)),
    )

    @Test
    fun theApplicantConfirmsAnApprovedRequestOnceItsPetsMayLeave() {
        var request by mutableStateOf(approved("PENDING"))
        var confirmed = ""
        val ui = ComposeDriver {
            FamilyRequestsPanel(listOf(request), "u2", "f2", "MEMBER", false, "", {}, {}, { _, _, _, _ -> }, { confirmed = it }, {})
        }
        // A carried pet still waits for its family's owner.
        assertFalse("确认加入" in ui.texts())
        request = approved("APPROVE")
        ui.idle()
        ui.click("确认加入")
        assertEquals("j1", confirmed)
    }
}
