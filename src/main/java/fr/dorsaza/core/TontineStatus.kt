package fr.dorsaza.core

import java.time.LocalDate
import java.time.YearMonth

/** État calculé d'une tontine (voir [tontineStatus]). */
data class TontineStatus(
    val fund: Fund,
    val months: List<TontineMonth>,
    val paidCount: Int,
    val totalCollected: Long,
    val totalDue: Long,
    val remainingThisTurn: Long,
    val nextDue: YearMonth?,
    val nextDueDeadline: LocalDate?,
    val nextDueOverdue: Boolean,
    val payout: Long,
    val turnMonth: YearMonth?,
) {
    /** Nombre de mois payés. */
    val paidMonths: Int get() = paidCount

    /** Date limite du prochain versement. */
    val nextDueDate: LocalDate? get() = nextDueDeadline

    /** Le prochain versement est en retard. */
    val overdue: Boolean get() = nextDueOverdue
}
