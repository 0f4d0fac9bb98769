/*
 * Gives each operation filter a display label and a predicate over an Operation's type, for
 * narrowing lists of operations.
 */
package fr.dorsaza.app.ui

import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation

internal enum class OpFilter(val label: String) {
    ALL("Tout"),
    EXPENSES("Dépenses"),
    INCOME("Revenus"),
    LOANS("Prêts"),
    SAVINGS("Épargne"),
    TRANSFERS("Virements");

    fun accepts(op: Operation): Boolean = when (this) {
        ALL -> true
        EXPENSES -> op.type == OpType.EXPENSE
        INCOME -> op.type == OpType.INCOME
        // Loans and savings test type flags rather than a single OpType.
        LOANS -> op.type.isLoan
        SAVINGS -> op.type.isSaving
        TRANSFERS -> op.type == OpType.TRANSFER
    }
}
