/*
 * Draws the bottom navigation bar as a no-argument composable. It gives the bar a top-level
 * navigation callback and an action that sets the sheet mode to "all".
 */
package fr.dorsaza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Barre de navigation inférieure ; ouvre la feuille en mode "all". */
internal class AppRootSheetBar(
    private val screen: Screen,
    private val simple: Boolean,
    private val historyState: MutableState<String>,
    private val screenState: MutableState<Screen>,
    private val sheetModeState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on both holders, so one AppRootNavigateTopRef is kept across recompositions and
        // rebuilt only when a holder instance changes.
        val onNavigate = remember(historyState, screenState) { AppRootNavigateTopRef(historyState, screenState) }
        CitronBottomBar(
            screen,
            simple,
            onNavigate,
            { sheetModeState.value = "all" },
        )
    }
}
