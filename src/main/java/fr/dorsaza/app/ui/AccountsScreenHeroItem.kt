/*
 * Renders a lazy-list item from the UI state: invoking it draws a hero card with a fixed label and
 * the total balance.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import fr.dorsaza.app.UiState

// List item showing the total balance in a hero card.
internal class AccountsScreenHeroItem(
    private val uiState: UiState
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HeroCard {
                    // The label is emitted before the amount, so it appears first inside the
                    // HeroCard content.
                    Text("Total possédé", style = MaterialTheme.typography.labelLarge)
                    BigAmount(uiState.totalBalance)
                }
    }
}
