/*
 * Adds the "Bilan" menu row; its lambda hands Screen.REPORT to onGo, leaving navigation to the
 * caller.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowReport(
    onGo: (Screen) -> Unit,
) {
    MenuRow(BanIcons.barChart, "Bilan", "Mois et année") { onGo(Screen.REPORT) }
}
