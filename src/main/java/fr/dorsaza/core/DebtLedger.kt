/*
 * Pairs the overall debt totals with a list of per-person ledgers.
 */
package fr.dorsaza.core

data class DebtLedger(
    val totals: DebtTotals,
    val people: List<PersonLedger>,
)
