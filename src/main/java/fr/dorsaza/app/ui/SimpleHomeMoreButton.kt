/*
 * Shows a full-width text button listing further features, which calls onMore when tapped.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SimpleHomeMoreButton(
    private val onMore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // onMore takes no argument, so the caller alone decides where the button leads.
        TextButton(
            onClick = onMore,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Plus : Plafonds, Épargne, Tontines, Vente à crédit, Cotisations, Statistiques, Backup")
        }
    }
}
