/*
 * Renders one row of a lazy list of operations. invoke picks the operation at the given index,
 * binds the edit and delete callbacks to it, and passes them to OperationLine. It also passes a
 * subtitle built from the UI state and the operation.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.dorsaza.app.UiState
import fr.dorsaza.core.Operation

private class CitronHomeItem(
    private val items: List<Operation>,
    private val ui: UiState,
    private val onEdit: (Operation) -> Unit,
    private val onDelete: (Operation) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws; the caller's item count has to
        // match this list.
        val operation = items[index]
        // Keyed on the callback and the operation, so the same bound lambda is reused across
        // recompositions until either key changes.
        val editOperation = remember(onEdit, operation) { { onEdit(operation) } }
        val deleteOperation = remember(onDelete, operation) { { onDelete(operation) } }
        // animateItem is only reachable inside LazyItemScope, hence the with(scope) block for the
        // modifier.
        OperationLine(
            op = operation,
            subtitle = opSubtitle(ui, operation),
            onEdit = editOperation,
            onDelete = deleteOperation,
            modifier = with(scope) { Modifier.animateItem() }
        )
    }
}
