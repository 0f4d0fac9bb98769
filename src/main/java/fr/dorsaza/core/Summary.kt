/*
 * Builds the view of one calendar month from a document. Non-deleted operations dated in that
 * month are sorted newest first and then totalled by type. Loan operations are split by the sign
 * of their cashSign. The expenses alone go to categoryBreakdown, which groups them by category
 * with a rounded share of the expense total.
 */
package fr.dorsaza.core

import java.time.YearMonth

const val NO_CATEGORY_NAME = "Sans catégorie"

/** Nom affiché d'une catégorie ; une catégorie inconnue tombe dans [NO_CATEGORY_NAME]. */
fun categoryDisplayName(categories: List<Category>, categoryId: String?): String {
    // A null id or one absent from the list yields the fallback name, while a deleted category
    // keeps its name with a suffix.
    val category = categories.firstOrNull { it.id == categoryId } ?: return NO_CATEGORY_NAME
    return if (category.deleted) "${category.name} (supprimée)" else category.name
}

fun summarize(document: Document, month: YearMonth): MonthSummary {
    val ops = document.operations
        .filter { !it.deleted && YearMonth.from(it.date) == month }
        .sortedWith(compareByDescending<Operation> { it.date }.thenByDescending { it.updatedAt })
    val expenses = ops.filter { it.type == OpType.EXPENSE }
    val expenseTotal = expenses.sumOf { it.amount }
    val incomeTotal = ops.filter { it.type == OpType.INCOME }.sumOf { it.amount }
    // A loan type whose cashSign is zero is counted in neither inflow nor outflow.
    val loanInflow = ops.filter { it.type.isLoan && it.type.cashSign > 0 }.sumOf { it.amount }
    val loanOutflow = ops.filter { it.type.isLoan && it.type.cashSign < 0 }.sumOf { it.amount }
    return MonthSummary(
        month = month,
        expense = expenseTotal,
        income = incomeTotal,
        loanInflow = loanInflow,
        loanOutflow = loanOutflow,
        operations = ops,
        byCategory = categoryBreakdown(document, expenses, expenseTotal),
    )
}

fun categoryBreakdown(document: Document, expenses: List<Operation>, expenseTotal: Long): List<CategoryTotal> {
    val known = document.categories.map { it.id }.toSet()
    return expenses
        .groupBy { if (it.categoryId in known) it.categoryId else null }
        .map { (key, list) ->
            val sum = list.sumOf { it.amount }
            CategoryTotal(
                categoryId = key,
                name = categoryDisplayName(document.categories, key),
                total = sum,
                percent = if (expenseTotal == 0L) 0 else Math.round(sum * 100.0 / expenseTotal).toInt(),
            )
        }
        .sortedWith(
            compareByDescending<CategoryTotal> { it.total }.thenBy { it.name },
        )
}
