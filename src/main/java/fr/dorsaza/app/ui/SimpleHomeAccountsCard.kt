/*
 * Draws the tappable summary card at the top of the home list. It shows the total available
 * balance and a one-line breakdown per account. Tapping anywhere on it navigates to the accounts
 * screen.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.dorsaza.app.UiState
import fr.dorsaza.core.Money

private class SimpleHomeAccountsCard(
    private val onGo: (Screen) -> Unit,
    private val ui: UiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The clickable modifier wraps the whole card, so every child inside it opens
        // Screen.ACCOUNTS.
        AccentCard(Modifier.softAppear(70).clickable { onGo(Screen.ACCOUNTS) }) {
            Text("Disponible", style = MaterialTheme.typography.labelLarge)
            BigAmount(ui.totalBalance)
            // Each entry is the account name plus its formatted balance, joined by " · ".
            // removeSuffix strips only an exact trailing non-breaking space plus "FCFA" and leaves
            // other strings as they are. An empty account list gives empty text.
            Text(
                ui.accounts.joinToString(" · ") { "${it.account.name} ${Money.format(it.balance).removeSuffix("\u00a0FCFA")}" },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
