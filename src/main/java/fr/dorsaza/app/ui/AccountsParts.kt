package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.core.Money

/** Carte mise en avant, en tête d'écran. */
@Composable
fun HeroCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(20.dp), content = content)
    }
}

/**
 * Ajoute à [listScope] une carte par compte (un tap appelle [onEdit] avec l'id du compte, le
 * compte de [selected] ou de [editing] est mis en avant), puis le bouton « Ajouter un compte ».
 * Les saisies [name] et [balance] appartiennent au dialogue de l'appelant.
 */
fun addAccountsContent(
    uiState: UiState,
    editing: MutableState<*>,
    onAdd: () -> Unit,
    onEdit: (Any?) -> Unit,
    selected: MutableState<*>,
    name: MutableState<*>,
    balance: MutableState<*>,
    listScope: LazyListScope,
) {
    listScope.item { SectionHeader("Comptes") }
    for (ab in uiState.accounts) {
        listScope.item(key = ab.account.id) {
            val current = selected.value == ab.account.id || editing.value == ab.account.id
            Card(
                Modifier.fillMaxWidth().clickable { onEdit(ab.account.id) },
                colors = if (current) {
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                } else {
                    CardDefaults.cardColors()
                },
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(ab.account.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    Text(
                        Money.format(ab.balance),
                        style = MaterialTheme.typography.titleMedium,
                        color = if (ab.balance < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
    listScope.item {
        OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("Ajouter un compte") }
    }
}
