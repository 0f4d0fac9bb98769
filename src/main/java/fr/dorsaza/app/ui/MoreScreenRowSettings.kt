/*
 * Adds the settings menu row with fixed French texts; its lambda hands Screen.SETTINGS to the
 * caller's onGo.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowSettings(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.sliders, "Réglages", "Apparence, mode, synchronisation GitHub") { onGo(Screen.SETTINGS) }
}
