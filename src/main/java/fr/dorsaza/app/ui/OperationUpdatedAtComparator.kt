package fr.dorsaza.app.ui

import fr.dorsaza.core.Operation

private class OperationUpdatedAtComparator(
    private val previous: Comparator<Operation>,
) : Comparator<Operation> {
    // Ties are broken by the most recently updated operation first.
    override fun compare(a: Operation, b: Operation): Int {
        val firstComparison = previous.compare(a, b)
        // Arguments are swapped (b before a), so later updatedAt sorts first; previous wins
        // whenever non-zero.
        return if (firstComparison != 0) firstComparison else compareValues(b.updatedAt, a.updatedAt)
    }
}
