/*
 * Adds the MoMo SMS import menu row; its lambda passes Screen.MOMO to onGo for the caller to
 * handle.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowMomo(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.download, "Importer mes SMS MoMo", "Partager, coller ou fichier de sauvegarde") { onGo(Screen.MOMO) }
}
