/*
 * Draws the loans card from the whole UI state, as one lazy-list item.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.dorsaza.app.UiState

internal class LoansCardItem(private val ui: UiState) {

    @Composable
    fun LazyItemScope.invoke() {
        LoansCard(ui)
    }
}
