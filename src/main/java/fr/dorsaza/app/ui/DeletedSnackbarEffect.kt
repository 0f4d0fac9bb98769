package fr.dorsaza.app.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import fr.dorsaza.core.Operation

/**
 * Après une suppression, propose « Annuler » dans la snackbar. Annuler rend l'opération
 * ([onUndo]) ; sinon la suppression est confirmée ([onDismiss]). Rien tant que [deleted] est null.
 */
@Composable
fun DeletedSnackbarEffect(
    deleted: Operation?,
    snackbar: SnackbarHostState,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
) {
    LaunchedEffect(deleted) {
        if (deleted == null) return@LaunchedEffect
        val result = snackbar.showSnackbar(
            message = "Opération supprimée",
            actionLabel = "Annuler",
            duration = SnackbarDuration.Long,
        )
        if (result == SnackbarResult.ActionPerformed) onUndo() else onDismiss()
    }
}
