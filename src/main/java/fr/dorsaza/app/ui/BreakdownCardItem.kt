/*
 * Draws the breakdown card as one lazy-list item, passing only the summary's per-category figures
 * from the UI state.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.dorsaza.app.UiState

internal class BreakdownCardItem(private val ui: UiState) {

    @Composable
    fun LazyItemScope.invoke() {
        BreakdownCard(ui.summary.byCategory)
    }
}
