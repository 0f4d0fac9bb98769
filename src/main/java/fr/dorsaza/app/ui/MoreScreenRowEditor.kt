/*
 * Adds a menu row for other operation types; its lambda hands Screen.EDITOR to the caller's onGo.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowEditor(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.swap, "Prêt, virement, cotisation…", "Autres types d'opérations") { onGo(Screen.EDITOR) }
}
