/*
 * Adds the "À propos" menu row, whose lambda hands Screen.ABOUT to onGo, leaving navigation to the
 * caller.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowAbout(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.info, "À propos", "Mentions légales, confidentialité, contact") { onGo(Screen.ABOUT) }
}
