/*
 * Adds the security and backup menu row, whose lambda passes Screen.SECURITY to onGo so the caller
 * performs navigation.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowSecurity(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.lock, "Sécurité et sauvegarde", "Verrouillage, chiffrement, export, rappel du soir") { onGo(Screen.SECURITY) }
}
