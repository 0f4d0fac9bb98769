package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.core.Operation
import fr.dorsaza.core.TontineStatus

/**
 * Accueil classique (thème Classique, mode Complet) : le mois affiché, son bilan, les prêts, les
 * dépenses par catégorie et les opérations du mois. Dessiné avec son propre Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonthScreen(
    ui: UiState,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onNewOperation: () -> Unit,
    onOpenMore: () -> Unit,
    onOpenSettings: () -> Unit,
    onSyncNow: () -> Unit,
    onOpenMomo: () -> Unit,
    onEdit: (Operation) -> Unit,
    onOpen: (Screen) -> Unit,
    onPayTontine: (TontineStatus) -> Unit,
    snackbar: SnackbarHostState,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onPreviousMonth) {
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "Mois précédent")
                        }
                        Text(ui.month.title(), fontWeight = FontWeight.Bold)
                        IconButton(onClick = onNextMonth) {
                            Icon(BanIcons.chevronRight, contentDescription = "Mois suivant")
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onOpenMomo) { Icon(BanIcons.download, contentDescription = "Importer les SMS MoMo") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Rounded.Settings, contentDescription = "Réglages") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewOperation) { Icon(BanIcons.plus, contentDescription = "Nouvelle opération") }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        // Place en bas pour que le bouton « + » ne cache pas la dernière ligne.
        ListScreen(PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 72.dp)) {
            // Même avertissement de synchronisation que les autres accueils, en tête.
            syncWarning(ui)?.let { warning ->
                item { SyncWarningBanner(warning, onSyncNow) }
            }
            item { with(SummaryCardItem(ui)) { invoke() } }
            tontineTodo(ui)?.let { todo ->
                item { TontineTodoCard(todo, onPay = { onPayTontine(todo) }, onOpen = { onOpen(Screen.TONTINE) }) }
            }
            if (ui.loans.people.isNotEmpty()) {
                item {
                    Box(Modifier.clickable { onOpen(Screen.DEBTS) }) { with(LoansCardItem(ui)) { invoke() } }
                }
            }
            if (ui.summary.byCategory.isNotEmpty()) {
                item { with(BreakdownCardItem(ui)) { invoke() } }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Opérations du mois", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { onOpen(Screen.OPS) }) { BanText("Tout voir") }
                }
            }
            // Les opérations du mois, déjà triées et sans les supprimées.
            val operations = ui.summary.operations
            if (operations.isEmpty()) {
                item { EmptyHint("Aucune opération ce mois-ci.") }
            }
            val row = OperationItemContent(operations, ui, onEdit)
            items(operations.size, key = { operations[it].id }) { i -> with(row) { invoke(i) } }
            item {
                TextButton(onClick = onOpenMore, modifier = Modifier.fillMaxWidth()) { BanText("Plus") }
            }
        }
    }
}
