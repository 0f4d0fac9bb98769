package fr.dorsaza.core

import java.time.LocalDateTime

/** Une rentrée (crédit reçu) extraite d'un message Mobile Money. */
data class MomoReceived(
    val amount: Long,
    val from: MomoParty,
    override val at: LocalDateTime,
    val fee: Long,
    val balance: Long?,
    override val txId: String,
    val note: String,
) : MomoMessage
