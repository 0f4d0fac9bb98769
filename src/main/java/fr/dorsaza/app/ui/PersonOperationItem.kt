/*
 * Draws one entry of a person's operation list, chosen by index: an operation line whose subtitle
 * joins its type title and shortened date, then a divider.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import fr.dorsaza.app.title
import fr.dorsaza.core.Operation

/**
 * Entrée de liste pour la vue par personne : la ligne d'opération suivie d'un séparateur.
 */
internal class PersonOperationItem(
    private val items: List<Operation>,
    private val onEdit: (Operation) -> Unit,
    private val onDelete: (Operation) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this lookup throws.
        val op = items[i]
        val sub = "${op.type.title()} · ${short(op.date)}"
        Column {
            // Each lambda hands this row's operation to the shared edit or delete handler.
            OperationLine(op, sub, { onEdit(op) }, { onDelete(op) })
            HorizontalDivider()
        }
    }
}
