package fr.dorsaza.core

import java.time.LocalDateTime

/** Un paiement sortant (débit) extrait d'un message Mobile Money. */
data class MomoPayment(
    val amount: Long,
    val merchant: MomoParty,
    override val at: LocalDateTime,
    val fee: Long,
    val balance: Long?,
    override val txId: String,
    val externalId: String?,
) : MomoMessage
