/*
 * Shows family join requests in a bottom sheet, one card per request, with controls that depend on
 * whether this family is the request's target or source, the user's role and the request status.
 * The panel holds only the request awaiting withdrawal confirmation. Each card keeps its own
 * per-pet decision map. Every action leaves through a callback tagged with the request id. Review
 * submissions carry a decision string, the per-pet map and a flag that marks the source-family
 * review.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.JoinRequest
import com.talnolin.app.data.completePetReviews

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FamilyRequestsPanel(
    requests: List<JoinRequest>,
    userId: String,
    familyId: String,
    role: String,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onReview: (String, String, Map<String, String>, Boolean) -> Unit,
    onConfirm: (String) -> Unit,
    onWithdraw: (String) -> Unit
) {
    // Request awaiting withdrawal confirmation
    var confirmation by remember { mutableStateOf<JoinRequest?>(null) }
    // Dismissal is ignored while busy, so the sheet cannot close while an operation is in flight.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Brand.ground,
        scrimColor = Brand.modalScrim
    ) {
        // A non-blank error shows above the list with a retry button, which is disabled while
        // busy.
        if (error.isNotBlank()) {
            Text(error, color = Brand.orange, style = Type.small)
            PetActionButton(onClick = onRetry, enabled = !busy) { Text("重试") }
        }
        // The card's withdraw callback only stores the request in confirmation, so onWithdraw runs
        // only after the dialog is confirmed.
        requests.forEach { request ->
            FamilyRequestCard(
                request,
                userId,
                familyId,
                role,
                busy,
                { decision, decisions, source -> onReview(request.id, decision, decisions, source) },
                { onConfirm(request.id) },
                { confirmation = request }
            )
        }
    }
    // Copying the delegated state into a local val lets the null check hold inside the dialog
    // lambdas.
    val request = confirmation
    // Confirm clears the dialog state before calling onWithdraw. Dismissing or choosing keep only
    // clears it.
    if (request != null) AlertDialog(
        onDismissRequest = { confirmation = null },
        confirmButton = { PetActionButton(onClick = { confirmation = null; onWithdraw(request.id) }, enabled = !busy) { Text("撤回") } },
        dismissButton = { PetActionButton(onClick = { confirmation = null }) { Text("保留") } },
        title = { Text("撤回申请？", overflow = TextOverflow.Ellipsis) }, text = { Text("撤回后申请会立即关闭，宠物保持原状态。") }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FamilyRequestCard(
    request: JoinRequest,
    userId: String,
    familyId: String,
    role: String,
    busy: Boolean,
    onReview: (String, Map<String, String>, Boolean) -> Unit,
    onConfirm: () -> Unit,
    onWithdraw: () -> Unit
) {
    // Keyed on request.id, so the picks reset when a different request lands in this list
    // position.
    var decisions by remember(request.id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Target reviewers are OWNER or ADMIN of the receiving family, and only while the request is
    // PENDING.
    val target = request.targetId == familyId && role in setOf("OWNER", "ADMIN") && request.status == "PENDING"
    // Only the source family's OWNER reviews, and only for active requests that need source
    // approval and carry at least one pet.
    val source = request.sourceId == familyId && role == "OWNER" && request.requiresSourceApproval && request.active && request.pets.isNotEmpty()
    // VIEWER never gets enabled controls, and busy disables them for every role.
    val writable = !busy && role != "VIEWER"
    InfoCard("${request.applicantName} → ${request.targetName}") {
        Text(
            when {
                // This branch must come before the plain APPROVED case. For example, status
                // APPROVED, source approval required and one pet with decision APPROVE and
                // sourceDecision PENDING gives the waiting-for-source message.
                request.status == "APPROVED" && request.requiresSourceApproval && request.pets.any { it.decision == "APPROVE" && it.sourceDecision == "PENDING" } ->
                    "成员已自动加入，宠物迁入等待来源家庭主人审核"
                request.status == "APPROVED" -> "成员已自动加入"
                request.status == "CONFIRMED" -> "已加入家庭"
                request.status == "PENDING" -> "等待目标家庭审核"
                request.status == "REJECTED" -> "申请已拒绝"
                request.status == "WITHDRAWN" -> "已撤回"
                else -> "已过期，请重新申请"
            },
            color = Brand.orange,
            style = Type.body
        )
        // Only the first ten characters of expiresAt are shown. A shorter string is shown whole.
        Text("来源：${request.sourceName} · 有效期至 ${request.expiresAt.take(10)}", color = Brand.muted, style = Type.small)
        if (request.memberReason.isNotBlank()) Text(request.memberReason, color = Brand.muted, style = Type.small)
        if (request.pets.isEmpty()) Text("不携带宠物", color = Brand.muted, style = Type.small)
        request.pets.forEach { pet ->
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(pet.name, style = Type.cardTitle)
                // The outgoing decision is appended only when the request requires source
                // approval.
                Text("接纳：${decisionText(pet.decision)}${if (request.requiresSourceApproval) " · 迁出：${decisionText(pet.sourceDecision)}" else ""}", color = Brand.muted, style = Type.small)
                if (pet.reason.isNotBlank()) Text(pet.reason, style = Type.small)
                // When the user is both target and source, the target label is shown. Each tap
                // overwrites that pet's entry, and a pick can be switched but not cleared.
                if (target || source) Row(horizontalArrangement = Arrangement.spacedBy(Space.small), verticalAlignment = Alignment.Top) {
                    FilterChip(
                        selected = decisions[pet.id] == "APPROVE",
                        onClick = { decisions = decisions + (pet.id to "APPROVE") },
                        label = { Text(if (target) "接纳" else "原家庭同意") },
                        enabled = writable
                    )
                    FilterChip(
                        selected = decisions[pet.id] == "REJECT",
                        onClick = { decisions = decisions + (pet.id to "REJECT") },
                        label = { Text("拒绝") },
                        enabled = writable
                    )
                }
            }
        }
        if (request.requiresSourceApproval && request.active && request.pets.isNotEmpty()) {
            Text("宠物迁出还需原家庭主人同意，未获接纳的宠物保留原家庭。", color = Brand.muted, style = Type.small)
        }
        // Approving sends the per-pet map with the source flag false. It stays disabled until
        // completePetReviews accepts the pets and the current picks.
        if (target) {
            Button(
                onClick = { onReview("APPROVE", decisions, false) },
                modifier = Modifier.fillMaxWidth(),
                enabled = writable && completePetReviews(request.pets, decisions)
            ) { Text("同意申请", overflow = TextOverflow.Ellipsis) }
            // Rejecting the whole request sends an empty decision map.
            PetActionButton(onClick = { onReview("REJECT", emptyMap(), false) }, enabled = writable) { Text("拒绝申请", overflow = TextOverflow.Ellipsis) }
        }
        if (source) {
            Button(
                onClick = { onReview("", decisions, true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = writable && completePetReviews(request.pets, decisions)
            ) { Text("提交迁出审核", overflow = TextOverflow.Ellipsis) }
        }
        // The applicant confirms an approved request once every pet it carries may move.
        if (request.applicantId == userId && request.canConfirm) {
            Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth(), enabled = writable) { Text("确认加入", overflow = TextOverflow.Ellipsis) }
        }
        // Withdrawal is offered only to the applicant and only while the request is still PENDING.
        if (request.applicantId == userId && request.status == "PENDING") {
            PetActionButton(onClick = onWithdraw, enabled = writable) { Text("撤回申请", overflow = TextOverflow.Ellipsis) }
        }
    }
}

/**
 * Any value other than APPROVE or REJECT, including an empty one, reads as awaiting review.
 */
private fun decisionText(value: String) = when (value) {
    "APPROVE" -> "同意"
    "REJECT" -> "拒绝"
    else -> "待审核"
}
