package fr.dorsaza.core

import kotlin.math.abs

/**
 * Calcule, à partir des opérations de prêt du document (prêts, emprunts et leurs remboursements),
 * le montant prêté, le montant remboursé et le reste dû, regroupés PAR PERSONNE, ainsi que les totaux.
 * Les opérations supprimées (tombstones) sont ignorées.
 */
fun debtLedger(document: Document): DebtLedger {
    // Groups keep this order, so each person's operations run by date, then updatedAt, then id.
    val ops = document.operations.filter { !it.deleted && it.type.isLoan }
        .sortedWith(compareBy(Operation::date, Operation::updatedAt, Operation::id))

    // Names differing only in case or outer spaces share one ledger.
    val groups = ops.groupBy { it.person.trim().lowercase() }
    // Pour chaque personne, le sens du solde net auprès d'elle : si positif, la personne me doit.
    val people = groups.values.map { group ->
        fun sum(type: OpType): Long = group.filter { it.type == type }.sumOf { it.amount }
        val lentOut = sum(OpType.LOAN_OUT)
        val receivedRepayment = sum(OpType.REPAYMENT_IN)
        val borrowedIn = sum(OpType.LOAN_IN)
        val repaidOut = sum(OpType.REPAYMENT_OUT)
        // Example: lent 500, got back 200, borrowed 100 gives net 200, owed to me.
        val net = (lentOut - receivedRepayment) - (borrowedIn - repaidOut)
        // At net zero, OWED_TO_ME needs lentOut above zero and at least borrowedIn.
        val direction = if (net > 0 || (net == 0L && lentOut >= borrowedIn && lentOut > 0)) {
            DebtDirection.OWED_TO_ME
        } else {
            DebtDirection.OWED_BY_ME
        }
        // groupBy never yields an empty group; the latest-edited spelling is shown.
        val display = group.maxByOrNull(Operation::updatedAt)!!.person.trim().ifEmpty { NO_PERSON_NAME }
        PersonLedger(
            name = display,
            direction = direction,
            principal = if (direction == DebtDirection.OWED_TO_ME) lentOut else borrowedIn,
            settled = if (direction == DebtDirection.OWED_TO_ME) receivedRepayment else repaidOut,
            remaining = abs(net),
            movements = group
        )
    }.sortedWith(compareByDescending(PersonLedger::remaining).thenBy(PersonLedger::name))

    val owedToMe = people.filter { it.direction == DebtDirection.OWED_TO_ME }
    val owedByMe = people.filter { it.direction == DebtDirection.OWED_BY_ME }
    // Totals sum raw operations in both directions; only the remaining amounts are split by
    // direction.
    val totals = DebtTotals(
        totalBorrowed = ops.filter { it.type == OpType.LOAN_IN }.sumOf { it.amount },
        totalRepaid = ops.filter { it.type == OpType.REPAYMENT_OUT }.sumOf { it.amount },
        remainingToRepay = owedByMe.sumOf(PersonLedger::remaining),
        totalLent = ops.filter { it.type == OpType.LOAN_OUT }.sumOf { it.amount },
        totalRecovered = ops.filter { it.type == OpType.REPAYMENT_IN }.sumOf { it.amount },
        remainingToRecover = owedToMe.sumOf(PersonLedger::remaining)
    )
    return DebtLedger(totals = totals, people = people)
}
