/*
 * Renders a full-width outlined button whose only action is to set the caller-owned creating flag
 * to true; the caller decides what that flag shows.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import fr.dorsaza.app.UiState

@Composable
internal fun CreateTontineButtonItem(creating: MutableState<Boolean>, ui: UiState) {
    OutlinedButton(onClick = { creating.value = true }, modifier = Modifier.fillMaxWidth()) {
        // The label depends only on whether ui.tontines is empty: with none it offers to create
        // the first tontine, otherwise to add another.
        Text(if (ui.tontines.isEmpty()) "Créer ma tontine" else "Ajouter une autre tontine")
    }
}
