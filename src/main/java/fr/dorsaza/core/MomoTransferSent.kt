/*
 * Outgoing transfer parsed from an SMS; the fee defaults to 0 and the balance may be null.
 */
package fr.dorsaza.core

import java.time.LocalDateTime

data class MomoTransferSent(
    val amount: Long, val to: MomoParty, override val at: LocalDateTime,
    val fee: Long, val balance: Long?, override val txId: String, val reference: String,
) : MomoMessage
