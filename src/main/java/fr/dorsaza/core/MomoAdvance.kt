package fr.dorsaza.core

import java.time.LocalDateTime

/** Une avance mobile money. */
data class MomoAdvance(
    val amount: Long,
    override val at: LocalDateTime,
    override val txId: String,
    val pending: Boolean,
) : MomoMessage
