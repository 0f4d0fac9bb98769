/*
 * Shows a button label that reads a shared copied flag, switching between its two wordings
 * whenever that state changes.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Libellé du bouton « Copier » / « Copié », selon l'état [copied].
 */
internal class MomoImportScreenUnrecognizedCardCopyLabel(
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading copied.value during composition subscribes to it, so setting the flag elsewhere
        // recomposes this text.
        Text(if (copied.value) "Copié" else "Copier")
    }
}
