package com.talnolin.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.setValue
import com.talnolin.app.Screen
import com.talnolin.app.data.JoinPet
import com.talnolin.app.data.JoinRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        val ui = Screen {
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
                setContent {
                    FamilyRequestsPanel(listOf(request), "u2", "f2", "MEMBER", false, "", {}, {}, { _, _, _, _ -> }, { confirmed = it }, {})
                }
            }
        }
        // A carried pet still waits for its family's owner.
        ui.await("小李")
        assertFalse(ui.has("确认加入"))
        request = approved("APPROVE")
        ui.click("确认加入")
        assertEquals("j1", confirmed)
    }
}
