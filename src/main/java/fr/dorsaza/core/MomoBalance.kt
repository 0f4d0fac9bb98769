package fr.dorsaza.core

import java.time.LocalDateTime

/** Solde du compte à un instant donné. */
data class MomoBalance(val amount: Long, val at: LocalDateTime)
