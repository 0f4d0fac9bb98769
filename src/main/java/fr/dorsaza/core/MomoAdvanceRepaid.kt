package fr.dorsaza.core

import java.time.LocalDateTime

/** Remboursement d'une avance. */
data class MomoAdvanceRepaid(
    val amount: Long,
    override val at: LocalDateTime,
    override val txId: String,
) : MomoMessage
