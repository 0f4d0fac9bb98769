package fr.dorsaza.core

import java.time.LocalDateTime

/** Un mouvement vu dans n'importe quel message Mobile Money : horodatage et identifiant. */
sealed interface MomoMessage {
    val at: LocalDateTime
    /**
     * Required on every message kind, unlike MomoPayment's nullable externalId.
     */
    val txId: String
}
