package fr.dorsaza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.title
import fr.dorsaza.core.OpType

/**
 * Feuille « Nouvelle opération » : un type par ligne, puis l'import des SMS MoMo. Le virement
 * n'est proposé qu'en mode plusieurs comptes ([multiAccount]). Un choix ferme la feuille.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewOperationSheet(
    multiAccount: Boolean,
    onDismiss: () -> Unit,
    onPick: (OpType) -> Unit,
    onImportMomo: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Text(
                "Nouvelle opération",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            OpType.entries.filter { multiAccount || it != OpType.TRANSFER }.forEach { type ->
                ListItem(
                    headlineContent = { Text(type.title()) },
                    modifier = Modifier.clickable { onDismiss(); onPick(type) },
                )
            }
            HorizontalDivider()
            ListItem(
                headlineContent = { Text("Importer mes SMS MoMo") },
                leadingContent = { Icon(BanIcons.download, contentDescription = null) },
                modifier = Modifier.clickable { onDismiss(); onImportMomo() },
            )
        }
    }
}
