/*
 * Adds the tontine menu row, using the caller-built tontineSummary as its second text instead of a
 * fixed string.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreScreenRowTontine(
    tontineSummary: String,
    onGo: (Screen) -> Unit,
) {
    // The lambda passes Screen.TONTINE to onGo.
    MenuRow(BanIcons.rotate, "Tontine", tontineSummary) { onGo(Screen.TONTINE) }
}
