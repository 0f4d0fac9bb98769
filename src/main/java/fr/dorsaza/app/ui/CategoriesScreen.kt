package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorsaza.core.Category

/**
 * Les catégories : ajouter, renommer (dialogue), supprimer. Un nom vide n'est jamais envoyé.
 * Dessiné avec son propre Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    categories: List<Category>,
    onAdd: (String) -> Unit,
    onRename: (id: String, name: String) -> Unit,
    onDelete: (id: String) -> Unit,
    onBack: () -> Unit,
) {
    var newName by rememberSaveable { mutableStateOf("") }
    // Id de la catégorie en cours de renommage, null si le dialogue est fermé.
    var renamingId by rememberSaveable { mutableStateOf<String?>(null) }
    var renameText by rememberSaveable { mutableStateOf("") }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Catégories") }, navigationIcon = { Back(onBack) }) },
    ) { inner ->
        ListScreen(inner) {
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text("Nouvelle catégorie") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Button(
                        onClick = { onAdd(newName.trim()); newName = "" },
                        enabled = newName.isNotBlank(),
                    ) { Text("Ajouter") }
                }
            }
            if (categories.isEmpty()) item { EmptyHint("Aucune catégorie pour l'instant.") }
            items(categories, key = { it.id }) { category ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(category.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    IconButton(onClick = { renamingId = category.id; renameText = category.name }) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Renommer")
                    }
                    IconButton(onClick = { onDelete(category.id) }) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Supprimer")
                    }
                }
            }
        }
    }

    renamingId?.let { id ->
        AlertDialog(
            onDismissRequest = { renamingId = null },
            title = { Text("Renommer la catégorie") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { onRename(id, renameText.trim()); renamingId = null },
                    enabled = renameText.isNotBlank(),
                ) { Text("Renommer") }
            },
            dismissButton = { TextButton(onClick = { renamingId = null }) { Text("Annuler") } },
        )
    }
}
