/*
 * Builds period summaries from a document's operations. report keeps only non-deleted operations
 * inside an inclusive date range, sums their amounts by operation type, splits loans by cash
 * direction and hands the expenses to categoryBreakdown. monthReport and yearReport both delegate
 * to report, so yearReport scans the operation list thirteen times: once for the whole year and
 * once per month.
 */
package fr.dorsaza.core

import java.time.LocalDate
import java.time.YearMonth

fun report(document: Document, from: LocalDate, to: LocalDate): PeriodReport {
    val operations = document.operations.filter {
        // Both bounds are inclusive: an operation dated exactly on from or on to is kept, while
        // deleted operations never count.
        !it.deleted && !it.date.isBefore(from) && !it.date.isAfter(to)
    }
    val expenses = operations.filter { it.type == OpType.EXPENSE }
    // The expense total is computed once, reused as the report's expense field and passed to
    // categoryBreakdown alongside the expense list.
    val expense = expenses.sumOf { it.amount }
    // Loan types are split by cash direction: positive cashSign counts as loanInflow, negative as
    // loanOutflow, zero in neither.
    return PeriodReport(
        income = operations.sumOfType(OpType.INCOME),
        expense = expense,
        saved = operations.sumOfType(OpType.CONTRIBUTION),
        payouts = operations.sumOfType(OpType.PAYOUT),
        debtRepaid = operations.sumOfType(OpType.REPAYMENT_OUT),
        debtRecovered = operations.sumOfType(OpType.REPAYMENT_IN),
        loanInflow = operations.filter { it.type.isLoan && it.type.cashSign > 0 }.sumOf { it.amount },
        loanOutflow = operations.filter { it.type.isLoan && it.type.cashSign < 0 }.sumOf { it.amount },
        byCategory = categoryBreakdown(document, expenses, expense),
    )
}

/**
 * A type with no matching operation sums to 0, never null.
 */
private fun List<Operation>.sumOfType(type: OpType) =
    filter { it.type == type }.sumOf { it.amount }

fun monthReport(document: Document, month: YearMonth) =
    report(document, month.atDay(1), month.atEndOfMonth())

fun yearReport(document: Document, year: Int) = YearReport(
    year = year,
    total = report(document, LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31)),
    months = (1..12).map { month ->
        val yearMonth = YearMonth.of(year, month)
        // Only income and expense are kept per month; the other monthly fields are dropped.
        val monthly = monthReport(document, yearMonth)
        MonthTotals(yearMonth, monthly.income, monthly.expense)
    },
)

/** Variation en % d'un compteur, null si pas de base de comparaison. */
fun percentChange(current: Long, previous: Long): Int? =
    if (previous == 0L) null else Math.round((current - previous) * 100.0 / previous).toInt()
