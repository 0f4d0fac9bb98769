/*
 * Adds the debts menu row, with an icon, label and description; its lambda passes Screen.DEBTS to
 * onGo.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowDebts(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.users, "Dettes", "Je dois · On me doit, personne par personne") { onGo(Screen.DEBTS) }
}
