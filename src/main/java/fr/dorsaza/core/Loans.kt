package fr.dorsaza.core

import kotlin.math.abs

/** Le nom qu'affiche une personne dont le nom n'a pas été saisi. */
const val NO_PERSON_NAME = "Sans nom"

/**
 * `loanPositions` traduit l'historique des prêts et emprunts en ce qui reste à faire, personne
 * par personne.
 */
fun loanPositions(document: Document): LoanPositions {
    // Grouping ignores case and outer spaces, so " X" and "x" share one balance, and all blank
    // names form one group.
    val byPerson = document.operations
        .filter { !it.deleted && it.type.isLoan }
        .groupBy { it.person.trim().lowercase() }

    // The shown name comes from the group's most recently updated operation, and zero balances are
    // dropped.
    val people = byPerson.values.map { ops ->
        PersonBalance(
            name = ops.maxBy { it.updatedAt }.person.trim().ifEmpty { NO_PERSON_NAME },
            net = ops.sumOf(::owedToMe),
        )
    }
        .filter { it.net != 0L }
        .sortedWith(compareByDescending<PersonBalance> { abs(it.net) }.thenBy { it.name })

    return LoanPositions(
        toRecover = people.filter { it.net > 0 }.sumOf { it.net },
        toRepay = people.filter { it.net < 0 }.sumOf { -it.net },
        people = people,
    )
}

/** Ce qu'un prêt ou un emprunt, pris seul, laisse à recevoir (positif) ou à rendre (négatif). */
private fun owedToMe(op: Operation): Long = when (op.type) {
    OpType.LOAN_OUT, OpType.REPAYMENT_OUT -> op.amount
    OpType.LOAN_IN, OpType.REPAYMENT_IN -> -op.amount
    else -> 0
}
