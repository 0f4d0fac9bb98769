/*
 * Shows edit and delete buttons side by side for one tontine. Neither button acts by itself: each
 * writes status.fund.id into the caller-owned state it was given.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import fr.dorsaza.core.TontineStatus

@Composable
internal fun TontineStatusActions(editingId: MutableState<String?>, status: TontineStatus, deletingId: MutableState<String?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { editingId.value = status.fund.id }) { Text("Modifier") }
        // This button only records the id in deletingId. It deletes nothing itself, so what
        // happens next is decided wherever deletingId is read.
        TextButton(onClick = { deletingId.value = status.fund.id }) { Text("Supprimer", color = EchecRouge) }
    }
}
