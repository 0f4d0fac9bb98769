/*
 * Per-month totals with a category breakdown; the balance is income minus expense and leaves out
 * loan flows.
 */
package fr.dorsaza.core

import java.time.YearMonth

data class MonthSummary(
    val month: YearMonth,
    val expense: Long,
    val income: Long,
    val loanInflow: Long,
    val loanOutflow: Long,
    val operations: List<Operation>,
    val byCategory: List<CategoryTotal>,
) {
    val balance: Long get() = income - expense
}
