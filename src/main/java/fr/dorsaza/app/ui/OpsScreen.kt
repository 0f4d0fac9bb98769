package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.UiState
import fr.dorsaza.app.title
import fr.dorsaza.core.Operation
import fr.dorsaza.core.categoryDisplayName
import java.util.Locale

@Composable
fun OpsScreen(
    ui: UiState,
    contentPadding: PaddingValues,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onEdit: (Operation) -> Unit,
    onDelete: (Operation) -> Unit
) {
    // The filter is saved by enum name so that rememberSaveable can store a plain String. valueOf
    // throws if that name is not an OpFilter constant.
    var filterName by rememberSaveable { mutableStateOf("ALL") }
    var rawQuery by rememberSaveable { mutableStateOf("") }
    val filter = OpFilter.valueOf(filterName)
    val searching = rawQuery.isNotBlank()
    // Search reads every operation in the document and ignores both the active filter and the
    // displayed summary.
    val ops = if (searching) searchOperations(ui, rawQuery) else ui.summary.operations.filter(filter::accepts)
    ListScreen(contentPadding) {
        item {
            OutlinedTextField(
                value = rawQuery,
                onValueChange = { rawQuery = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("rechercher — libellé, montant, catégorie, personne") },
                trailingIcon = {
                    if (searching) TextButton(onClick = { rawQuery = "" }) { Text("×") }
                }
            )
        }
        // Month navigation and filter chips only affect the non-search list, so they are hidden
        // while searching.
        if (!searching) {
            item { NavigationRow(onPrevious, ui, onNext) }
            item { FilterRow(filter) { filterName = it.name } }
        }
        if (ops.isEmpty()) item { EmptyMessage(searching, rawQuery) } else item { hspace(1.dp) }
        // Operation ids must be unique in this list, because Compose rejects duplicate item keys.
        items(ops.size, key = { ops[it].id }) { index -> operationItem(ops, index, ui, onEdit, onDelete) }
    }
}

/**
 * Recherche transversale insensible à la casse, dans toutes les opérations non
 * supprimées (pas seulement le filtre actif), sur le libellé, la note, la
 * personne, la catégorie et le type. Un terme composé uniquement de chiffres
 * est aussi comparé au montant. Trie les résultats les plus récents en premier
 * et en garde au plus 200.
 */
private fun searchOperations(state: UiState, raw: String): List<Operation> {
    val lower = raw.trim().lowercase(Locale.ROOT)
    val tokens = lower.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Digits are collected across the whole query, ignoring separators. For example, "12,50" gives
    // "1250". That single token is not all digits, so only the fallback below compares it with the
    // amount.
    val digitsOnly = raw.filter { it.isDigit() }
    return state.document.operations
        .filter { !it.deleted }
        .filter { op ->
            val haystack = listOf(
                op.label,
                op.note,
                op.person,
                categoryDisplayName(state.allCategories, op.categoryId),
                op.type.title()
            ).joinToString(" ").lowercase(Locale.ROOT)
            // Tous les tokens doivent matcher : ajouter un mot affine toujours
            // la liste au lieu d'élargir les résultats (ET, pas OU).
            tokens.all { token ->
                val textHit = haystack.contains(token)
                // Un token entièrement numérique est aussi cherché dans le montant.
                val numberMatch = if (token.all { it.isDigit() }) {
                    // This is a substring match on the amount's text, so "5" matches any amount
                    // containing a 5.
                    op.amount.toString().contains(token)
                } else {
                    false
                }

                textHit || numberMatch
            }
            // Requête d'un seul terme : ses chiffres (au moins deux) sont aussi cherchés dans le montant.
            || (digitsOnly.length >= 2 && tokens.size == 1 && op.amount.toString().contains(digitsOnly))
        }
        .sortedWith(compareByDescending<Operation> { it.date }.thenByDescending { it.updatedAt })
        .take(200)
}
