/*
 * Renders one row of the operations list: a subtitle joined from a category label, the account
 * name and a short date, then an OperationLine with edit and delete callbacks bound to that
 * operation, then a divider. operationItem builds an OpsItemContent and invokes it with its own
 * LazyItemScope and the index.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.dorsaza.app.UiState
import fr.dorsaza.app.title
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import fr.dorsaza.core.categoryDisplayName

/** Corps d'une ligne d'opération dans la liste paresseuse. */
private class OpsItemContent(
    private val items: List<Operation>,
    private val ui: UiState,
    private val onEdit: (Operation) -> Unit,
    private val onDelete: (Operation) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val op = items[i]
        // animateItem needs the LazyItemScope receiver, hence with(scope).
        Column(with(scope) { Modifier.animateItem() }) {
            // Null when no account has this id; listOfNotNull then drops it from the subtitle.
            val account = ui.document.accounts.find { it.id == op.accountId }?.name
            // Checked in order: loan, then transfer, then saving, else the category name.
            val categoryLabel = when {
                // A blank person shows as "?".
                op.type.isLoan ->
                    op.type.title() + " · " + (op.person.takeIf { it.isNotBlank() } ?: "?")
                op.type == OpType.TRANSFER -> "Virement"
                op.type.isSaving -> "Épargne"
                else -> categoryDisplayName(ui.allCategories, op.categoryId)
            }
            // Null parts are skipped, so a transfer with no matching account reads "Virement · "
            // plus the date.
            val line = listOfNotNull(categoryLabel, account, short(op.date)).joinToString(" · ")
            // Callbacks mémorisés par opération.
            OperationLine(
                op = op, subtitle = line,
                onEdit = remember(onEdit, op) { { onEdit(op) } },
                onDelete = remember(onDelete, op) { { onDelete(op) } },
            )
            HorizontalDivider()
        }
    }
}

/** Une ligne de la liste des opérations : le corps est celui d'[OpsItemContent]. */
@Composable
internal fun LazyItemScope.operationItem(
    items: List<Operation>,
    index: Int,
    ui: UiState,
    onEdit: (Operation) -> Unit,
    onDelete: (Operation) -> Unit,
) {
    OpsItemContent(items, ui, onEdit, onDelete)(this, index)
}
