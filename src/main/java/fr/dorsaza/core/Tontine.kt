package fr.dorsaza.core

import java.time.LocalDate
import java.time.YearMonth

/**
 * Calcul de l'état d'une tontine à partir du [Fund] et de ses opérations
 * [OpType.CONTRIBUTION] (agrégées par `forMonth`) et [OpType.PAYOUT] rattachées au fonds.
 */
fun tontineStatus(document: Document, fund: Fund, today: LocalDate): TontineStatus {
    val contribs = document.operations.filter {
        !it.deleted && it.type == OpType.CONTRIBUTION && it.fundId == fund.id
    }
    val currentMonth = YearMonth.from(today)
    val states = mutableListOf<TontineMonth>()
    var nextDueFound = false
    // One grid month per member, starting at startMonth. Zero members gives an empty grid and a
    // null nextDue.
    for (i in 0 until fund.members) {
        val m = fund.startMonth.plusMonths(i.toLong())
        val paid = paidFor(contribs, m)
        // PAID is tested first, so a late full payment still counts as paid.
        val state = when {
            // Seuil de paiement atteint (ou surpayé).
            fund.contribution > 0 && paid >= fund.contribution -> TontineMonthState.PAID
            // Cotisation à 0 : tout montant enregistré vaut acquitté.
            paid > 0 && fund.contribution <= 0 -> TontineMonthState.PAID
            // Mois passé sans versement complet.
            m.atEndOfMonth().isBefore(today) ->
                if (paid > 0) TontineMonthState.PARTIAL else TontineMonthState.OVERDUE
            // Premier mois non réglé jusqu'au mois courant : à payer.
            !nextDueFound && m <= currentMonth -> {
                nextDueFound = true
                TontineMonthState.DUE
            }
            else -> if (paid > 0) TontineMonthState.PARTIAL else TontineMonthState.FUTURE
        }
        states.add(TontineMonth(month = m, state = state, paid = paid, isTurn = m == fund.turnMonth))
    }
    val totalCollected = contribs.sumOf { it.amount }
    val totalDue = fund.members * fund.contribution
    // The first non-PAID month, which may be OVERDUE or PARTIAL rather than DUE.
    val nextDue = states.firstOrNull { it.state != TontineMonthState.PAID }?.month
    val paidCount = states.count { it.state == TontineMonthState.PAID }
    // Counts contributions of any forMonth, even outside the grid. Example: 5 members × 100 = 500
    // due, 550 collected, result 0.
    val remainingThisTurn = (totalDue - totalCollected).coerceAtLeast(0)
    val nextDueDeadline = nextDue?.atEndOfMonth()
    val nextDueOverdue = nextDue != null && nextDue.atEndOfMonth().isBefore(today)
    // Versement du tour : somme des opérations PAYOUT non supprimées rattachées à ce fonds.
    val payout = document.operations
        .filter { !it.deleted && it.type == OpType.PAYOUT && it.fundId == fund.id }
        .sumOf { it.amount }
    return TontineStatus(
        fund = fund,
        months = states,
        paidCount = paidCount,
        totalCollected = totalCollected,
        totalDue = totalDue,
        remainingThisTurn = remainingThisTurn,
        nextDue = nextDue,
        nextDueDeadline = nextDueDeadline,
        nextDueOverdue = nextDueOverdue,
        payout = payout,
        turnMonth = fund.turnMonth,
    )
}

private fun paidFor(contribs: List<Operation>, month: YearMonth): Long =
    contribs.filter { it.forMonth == month }.sumOf { it.amount }
