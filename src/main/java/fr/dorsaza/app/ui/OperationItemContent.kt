/*
 * Draws the operation at a list index as its row followed by a divider, showing its category's
 * display name looked up in the UI state's categories.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import fr.dorsaza.app.UiState
import fr.dorsaza.core.Operation
import fr.dorsaza.core.categoryDisplayName

internal class OperationItemContent(
    private val items: List<Operation>,
    private val ui: UiState,
    private val onEdit: (Operation) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // The index must be within items, or this lookup throws.
        val op = items[i]
        Column {
            OperationRow(
                op,
                categoryDisplayName(ui.allCategories, op.categoryId),
                { onEdit(op) },
            )
            HorizontalDivider()
        }
    }
}
