/*
 * Models a join request with per-pet decisions and derives whether it is still open and whether it
 * may be confirmed.
 */
package com.talnolin.app.data

data class JoinRequest(
    val id: String,
    val status: String,
    val applicantId: String,
    val applicantName: String,
    val sourceId: String,
    val sourceName: String,
    val targetId: String,
    val targetName: String,
    val expiresAt: String,
    val requiresSourceApproval: Boolean,
    val pets: List<JoinPet>,
    val memberReason: String = "",
) {
    val active: Boolean get() = status in setOf("PENDING", "APPROVED")

    /**
     * Needs status APPROVED; when source approval is required, any pet with decision APPROVE whose
     * sourceDecision is not APPROVE blocks confirmation.
     */
    val canConfirm: Boolean
        get() = status == "APPROVED" &&
            (!requiresSourceApproval || pets.none { it.decision == "APPROVE" && it.sourceDecision != "APPROVE" })
}
