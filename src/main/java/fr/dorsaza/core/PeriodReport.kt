/*
 * Carries one period's totals as Long amounts, plus the totals for each category.
 */
package fr.dorsaza.core

/** Bilan d'une période. */
data class PeriodReport(
    val income: Long,
    val expense: Long,
    val saved: Long,
    val payouts: Long,
    val debtRepaid: Long,
    val debtRecovered: Long,
    val loanInflow: Long,
    val loanOutflow: Long,
    val byCategory: List<CategoryTotal>,
) {
    /**
     * Only income minus expense counts here, e.g. 500 − 320 = 180; the other totals leave it
     * unchanged.
     */
    val balance: Long get() = income - expense
}
